package app.dialog;

import android.content.DialogInterface;
import android.view.View;

/**
 * Stands for androidx.appcompat AlertController.AlertParams as the shrunk code uses it: the
 * fields are filled in directly and AlertDialogBuilder hands them to MaterialAlertDialogBuilder
 * when the dialog is created.
 */
public final class AlertParams {
    public CharSequence title;
    public CharSequence message;
    public View view;
    public boolean cancelable = true;
    public CharSequence[] items;
    public DialogInterface.OnClickListener itemsListener;
    public CharSequence neutralButtonText;
    public DialogInterface.OnClickListener neutralButtonListener;
    public DialogInterface.OnCancelListener onCancelListener;
}
