package results;

/** Stands for a completed-future event carrying its value. */
public final class ResultEvent {
    public Object value;
}
