package handlers;

import android.content.DialogInterface;

import app.daterange.DateRangeDialog;
import app.log.AppLogger;

/**
 * Shrinker-merged Apply button listener; the kind says which dialog it serves. Kind 1: the date
 * range dialog hands its current end date and duration to its host.
 */
public final class ApplyClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public ApplyClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 1: {
                DateRangeDialog dialog = (DateRangeDialog) target;
                AppLogger.info("DateRangeDialog", "Apply: endDate=" + dialog.currentEndDate + ", duration=" + dialog.currentDuration);
                if (dialog.listener != null) {
                    dialog.listener.onDateRangeSelected(dialog.currentEndDate, dialog.currentDuration);
                }
                return;
            }
            default:
                throw new IllegalStateException("ApplyClickListener kind " + kind);
        }
    }
}
