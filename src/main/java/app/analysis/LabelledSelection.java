package app.analysis;

/** Title and subtitle pair with selection state. */
public final class LabelledSelection {
    public final String title;
    public final String subtitle;
    /**
     * -1 until something is picked.
     */
    public int selectedIndex = -1;
    public int pickCount = 0;

    public LabelledSelection(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }
}
