package app.task;

/** Stands for a Media3 frame-processor listener wrapper around its pipeline (inner). */
public final class HiddenViewList {
    public Object inner;
}
