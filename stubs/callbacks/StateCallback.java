package callbacks;

/** Stands for a Media3 progress/state listener. */
public interface StateCallback {
    void onState(Object state);
}
