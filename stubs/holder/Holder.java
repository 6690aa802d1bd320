package holder;

/** Stands for a single-value holder from Media3 Transformer internals; holds the export pipeline. */
public final class Holder {
    public Object value;
}
