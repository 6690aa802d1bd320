package va;

/**
 * Stands for a kotlin-reflect deserialization class (shrunk name) that the deserialization-context
 * part merged into RecordingRepository names; nothing in the app builds that part. Here: the
 * container source; j() is its presentable name.
 */
public abstract class j_2 {
    public abstract String j();
}
