package app.health2;

/**
 * Keeps a reference to the summary panel it was created for.
 */
public final class SummaryToggleListener {

    public final SummaryPanel panel;

    public SummaryToggleListener(SummaryPanel panel) {
        this.panel = panel;
    }
}
