package app.trends;

// Pairs an integer index with a label.
public final class IndexedLabel {
    /**
     * Both fields are final, so an instance never changes after construction.
     */
    public final int index;
    public final String label;

    public IndexedLabel(int i, String str) {
        this.index = i;
        this.label = str;
    }
}
