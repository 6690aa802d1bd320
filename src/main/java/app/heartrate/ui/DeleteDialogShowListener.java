/*
 * Runs once the delete dialog is shown, because the positive button only exists from then on. The
 * button starts disabled. Its click handling is replaced by a mode-2 DeleteActionClickListener, so
 * the dialog no longer closes by itself when a check fails.
 */
package app.heartrate.ui;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class DeleteDialogShowListener implements DialogInterface.OnShowListener {
    public final DeleteHeartRateFragment fragment;
    public final AlertDialog dialog;

    public DeleteDialogShowListener(DeleteHeartRateFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        View button = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setEnabled(false);
        button.setOnClickListener(new DeleteActionClickListener(this.fragment, 2));
    }
}
