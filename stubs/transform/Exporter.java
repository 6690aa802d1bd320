package transform;

/** Stands for Media3 Transformer's running exporter; only its stage counter is read and set. */
public final class Exporter {
    public int stage;
}
