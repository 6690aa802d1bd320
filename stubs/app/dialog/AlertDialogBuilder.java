package app.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Stands for MaterialAlertDialogBuilder (b3.e_2 in the shrunk code) together with its AlertParams:
 * title, message, view and the rest are set on params, buttons through setPositive/setNegative
 * (or the ...Button names), and create()/show() build the real dialog.
 */
public final class AlertDialogBuilder {
    public final MaterialAlertDialogBuilder builder;
    public final AlertParams params = new AlertParams();

    public AlertDialogBuilder(Context context) {
        builder = new MaterialAlertDialogBuilder(context);
    }

    public AlertDialogBuilder setTitle(CharSequence title) {
        params.title = title;
        return this;
    }

    public AlertDialogBuilder setMessage(CharSequence message) {
        params.message = message;
        return this;
    }

    public AlertDialogBuilder setPositive(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
        return this;
    }

    public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return setPositive(text, listener);
    }

    public AlertDialogBuilder setNegative(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return setNegative(text, listener);
    }

    /**
     * Only these params reach the Material builder; appcompat's AlertParams also carries an icon,
     * a dismiss listener and choice items.
     */
    public AlertDialog create() {
        if (params.title != null) builder.setTitle(params.title);
        if (params.message != null) builder.setMessage(params.message);
        if (params.view != null) builder.setView(params.view);
        if (params.items != null) builder.setItems(params.items, params.itemsListener);
        if (params.neutralButtonText != null) {
            builder.setNeutralButton(params.neutralButtonText, params.neutralButtonListener);
        }
        if (params.onCancelListener != null) builder.setOnCancelListener(params.onCancelListener);
        builder.setCancelable(params.cancelable);
        return builder.create();
    }

    public AlertDialog show() {
        AlertDialog dialog = create();
        dialog.show();
        return dialog;
    }
}
