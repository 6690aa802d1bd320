package transform;

import holder.Holder;

/** Stands for a Media3 Transformer export session (merged into app.analysis.BackgroundTask); only its state reference is read. */
public final class TransformSession {
    public Holder stateRef;
}
