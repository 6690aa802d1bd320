package app.daterange;

import android.content.DialogInterface;

import logging.Logger;

/**
 * Only logs the click and changes no dialog state.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Logger.debug(DateRangeDialog.TAG, "Cancel button clicked");
    }
}
