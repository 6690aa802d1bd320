package builders;

/** Stands for the kotlin.collections.builders MapBuilder behind a built set. */
public final class MapCore {
    public int count;

    /** The builder is complete once built; nothing to finish here. */
    public void ensureReady() {
    }
}
