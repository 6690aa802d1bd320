package app.widget;

/** Stands for a library callback that receives an index (a deferred selection). */
public interface IndexTarget {
    void apply(int index);
}
