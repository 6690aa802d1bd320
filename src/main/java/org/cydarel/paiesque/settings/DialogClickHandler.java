/*
 * Runs a two-step server menu through one click listener whose kind field picks the step. Kind 0
 * opens a dialog titled with the server's host, with the items "Move up" and "Remove", and gives
 * each item a new handler of kind 1. Kind 1 turns the chosen index into a ShareItemTask and passes
 * it to ServerSettingsPresenter.submit. Any other kind submits the removal task at once. The same
 * presenter and server are handed on at each step.
 */
package org.cydarel.paiesque.settings;

import android.content.DialogInterface;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.appcompat.app.AppCompatActivity;
import app.health.ServerConfig;
import app.server.ServerSettingsPresenter;
import text.UrlHelper;

// 0 = opens the menu for a server, 1 = handles the chosen menu item,
// 2 = confirms the removal.
public final class DialogClickHandler implements DialogInterface.OnClickListener {
	public final int kind;

	public final ServerSettingsPresenter presenter;
	public final ServerConfig server;

	public DialogClickHandler(ServerSettingsPresenter presenter, ServerConfig server, int kind) {
		super();

		this.kind = kind;
		this.presenter = presenter;
		this.server = server;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (kind) {
			case 0 : {
// Server-level options
String[] items = {"Move up", "Remove"};
// Assumes the presenter's activity is a AppCompatActivity.
MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder((AppCompatActivity) presenter.activity);
builder.setTitle(UrlHelper.getHost(server.url));
builder.setItems(items, new DialogClickHandler(presenter, server, 1));
builder.show();
				break;
			}
			case 1 : {
// Item at `which`: 0=Up, 1=Remove
if (which == 0) {
	// The "Remove" row submits task kind 1, which looks up the host's limit; the removal task
	// itself is kind 2, which only the default branch below submits.
	ServerSettingsPresenter.submit(
			new ShareItemTask(presenter, server, 0)
	);
} else {
	ServerSettingsPresenter.submit(
			new ShareItemTask(presenter, server, 1)
	);
}
				break;
			}
			default : {
ServerSettingsPresenter.submit(
        new ShareItemTask(presenter, server, 2)
);
				break;
			}
		}
	}
}
