package mediautil;

/** Stands for Media3 Transformer's progress holder: the collected items and a status code. */
public final class TrackedState {
    public Object builder;
    public int status;

    /** The current status, as handed to state callbacks. */
    public Object snapshot() {
        return status;
    }
}
