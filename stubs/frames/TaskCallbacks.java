package frames;

/** Stands for a Media3 frame-processor callback holder. */
public final class TaskCallbacks {
    public ErrorListener errorListener;
}
