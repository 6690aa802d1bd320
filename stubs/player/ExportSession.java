package player;

/** Stands for a Media3 Transformer instance; only its listener set is read. */
public final class ExportSession {
    public Object listeners;
}
