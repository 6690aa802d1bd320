/*
 * Logs a debug line under DateRangeDialog's tag when the Cancel button is pressed, and does
 * nothing else.
 */
package app.daterange;

import android.content.DialogInterface;

import app.log.AppLogger;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppLogger.debug(DateRangeDialog.TAG, "Cancel button clicked");
    }
}
