/*
 * Runs the click actions for one server entry, chosen by mode. Mode 0 opens the presenter's editor
 * on the entry with false, mode 1 copies the entry's display address to the clipboard, and any
 * other mode opens the editor on the entry with true.
 */
package org.cydarel.paiesque.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;

import app.health.ServerConfig;
import app.server.ServerSettingsPresenter;
import androidx.appcompat.app.AppCompatActivity;
import util.DateUtils2;

public final class ServerConfigClickListener implements View.OnClickListener {
    public final int mode;
    public final ServerSettingsPresenter presenter;
    public final ServerConfig serverConfig;

    public ServerConfigClickListener(ServerSettingsPresenter serverSettingsPresenter, ServerConfig serverConfig, int i) {
        this.mode = i;
        this.presenter = serverSettingsPresenter;
        this.serverConfig = serverConfig;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                ServerConfig serverConfig = this.serverConfig;
                ServerSettingsPresenter serverSettingsPresenter = this.presenter;
                // The boolean passed to showEditor is the only difference between this mode and
                // the default one.
                serverSettingsPresenter.showEditor(serverConfig, false);
                return;
            case 1:
                ServerSettingsPresenter serverSettingsPresenter2 = this.presenter;
                ServerConfig serverConfig2 = this.serverConfig;
                // The copied text is the url as DateUtils2.toDisplayAddress formats it, not the
                // raw stored url.
                String str = DateUtils2.toDisplayAddress(serverConfig2.url);
                // The presenter's activity is cast to AppCompatActivity to reach getSystemService;
                // "clipboard" is the Context.CLIPBOARD_SERVICE key.
                ClipboardManager clipboardManager = (ClipboardManager) ((AppCompatActivity) serverSettingsPresenter2.activity).getSystemService("clipboard");
                // If the clipboard service is missing, the click does nothing and shows no
                // message.
                if (clipboardManager != null) {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("Server address", str));
                    return;
                }
                return;
            default:
                ServerConfig serverConfig3 = this.serverConfig;
                ServerSettingsPresenter serverSettingsPresenter3 = this.presenter;
                serverSettingsPresenter3.showEditor(serverConfig3, true);
                return;
        }
    }
}
