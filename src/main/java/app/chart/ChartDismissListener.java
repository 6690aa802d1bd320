package app.chart;

import android.content.DialogInterface;

/** Counts the dismissal and passes null to the fragment's listener. */
public final class ChartDismissListener implements DialogInterface.OnDismissListener {

    public final DayDetailView owner;

    public ChartDismissListener(DayDetailView owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        DayDetailView chart = this.owner;
        // The count goes up before the listener runs, so the listener already sees the new count.
        chart.requestCount++;
        chart.dateListener.accept(null);
    }
}
