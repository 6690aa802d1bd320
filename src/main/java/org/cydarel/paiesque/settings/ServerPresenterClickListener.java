/*
 * Runs two presenter actions chosen by mode: 0 opens the editor with a null config, and any other
 * mode switches the presenter into multiMode and redraws it through refresh.
 */
package org.cydarel.paiesque.settings;

import android.view.View;

import app.server.ServerSettingsPresenter;

public final class ServerPresenterClickListener implements View.OnClickListener {
    public final int mode;
    public final ServerSettingsPresenter presenter;

    public ServerPresenterClickListener(ServerSettingsPresenter serverSettingsPresenter, int i) {
        this.mode = i;
        this.presenter = serverSettingsPresenter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                ServerSettingsPresenter serverSettingsPresenter = this.presenter;
                serverSettingsPresenter.showEditor(null, false);
                return;
            default:
                ServerSettingsPresenter serverSettingsPresenter2 = this.presenter;
                // multiMode is set before refresh so the redraw already sees it; nothing here sets
                // it back to false.
                serverSettingsPresenter2.multiMode = true;
                serverSettingsPresenter2.refresh();
                return;
        }
    }
}
