package app.daterange;

// Holds the dialog; registered in the history slider's listener list
public final class DialogRef {
    public final DateRangeDialog dialog;

    /**
     * One is created per dialog build, next to its HistorySliderListener.
     */
    public DialogRef(DateRangeDialog dialog) {
        this.dialog = dialog;
    }
}
