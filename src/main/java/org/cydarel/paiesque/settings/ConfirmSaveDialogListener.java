/*
 * Handles a click on a server edit dialog. It rebuilds a ServerConfig from the host and port
 * fields and, when DateUtils2.splitAddress finds something in its url, passes the old and new
 * configs to ServerSettingsPresenter.submit inside a UiActionTask.
 */
package org.cydarel.paiesque.settings;

import android.content.DialogInterface;

import app.analysis.UiActionTask;
import com.google.android.material.textfield.TextInputEditText;
import app.health.ServerConfig;
import app.server.ServerSettingsPresenter;
import util.DateUtils2;

public final class ConfirmSaveDialogListener implements DialogInterface.OnClickListener {
    public final ServerSettingsPresenter presenter;

    public final TextInputEditText hostField;

    public final TextInputEditText portField;
    /**
     * Config being edited, or null when no entry exists yet; when null, the rebuilt config starts
     * enabled.
     */
    public final ServerConfig original;
    public final boolean isNew;


    public ConfirmSaveDialogListener(ServerSettingsPresenter presenter, TextInputEditText hostField, TextInputEditText portField, ServerConfig original, boolean isNew) {
        this.presenter = presenter;
        this.hostField = hostField;
        this.portField = portField;
        this.original = original;
        this.isNew = isNew;

    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int clickedId) {
        // The enabled flag is carried over from original, or true when there is none, so editing
        // the address never changes it.
        ServerConfig updated = new ServerConfig(
                ServerSettingsPresenter.textOf(this.hostField), ServerSettingsPresenter.textOf(this.portField), this.original == null || this.original.enabled);
        // If splitAddress yields nothing for the url, the click is dropped silently: no task is
        // submitted and no message is shown.
        if (DateUtils2.splitAddress(updated.url).isEmpty()) return;

            ServerSettingsPresenter.submit(new UiActionTask(presenter, this.original, updated, this.isNew, 5));
        }
}
