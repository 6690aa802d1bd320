/*
 * Carries out one server-list action that DialogClickHandler submits through
 * ServerSettingsPresenter.submit. The move and remove actions reload the servers from
 * PrefsProvider, find the entry with ServerSettingsPresenter.indexOf, change the list, save it
 * back and refresh the presenter. The limit lookup instead reads ServerStatus for the server's
 * host and hands the value to DeferredUiTask 7 on the UI thread.
 */
package org.cydarel.paiesque.settings;

import android.app.Activity;

import java.util.ArrayList;

import app.chart.DeferredUiTask;
import androidx.appcompat.app.AppCompatActivity;
import app.health.PrefsProvider;
import app.health.ServerConfig;
import app.health.ServerStatus;
import app.server.ServerSettingsPresenter;
import text.UrlHelper;

// 0 = moves the server up, 1 = looks up its limit and hands it to the UI
// thread, 2 = removes it.
public final class ShareItemTask implements Runnable {
	public final int kind;

	public final ServerSettingsPresenter presenter;
	public final ServerConfig server;

	public ShareItemTask(ServerSettingsPresenter presenter, ServerConfig server, int kind) {
		super();

		this.kind = kind;
		this.presenter = presenter;
		this.server = server;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0 : {
ServerSettingsPresenter presenter = this.presenter;
ServerConfig server = this.server;

AppCompatActivity activity = (AppCompatActivity) presenter.activity;
ArrayList<ServerConfig> servers = PrefsProvider.loadServers(activity);
int idx = ServerSettingsPresenter.indexOf(servers, server);
// An index of 0 (already first) or -1 (not found) changes nothing. For example, idx 2 is removed
// and put back at 1, swapping places with the entry above it.
if (idx > 0) {
	servers.add(idx - 1, servers.remove(idx));
	PrefsProvider.saveServers(activity, servers);
	presenter.refresh();
}
				break;
			}
			case 1 : {
ServerSettingsPresenter presenter = this.presenter;
ServerConfig server = this.server;

String host = UrlHelper.getHost(server.url);
Activity activity = (AppCompatActivity) presenter.activity;
// Only the limit field of the looked-up status is passed on.
int limit = ServerStatus.getLimits(activity, host).limit;
activity.runOnUiThread(
        new DeferredUiTask(presenter, server, limit, 7)
);
				break;
			}
			default : {
ServerSettingsPresenter presenter = this.presenter;
ServerConfig server = this.server;

AppCompatActivity activity = (AppCompatActivity) presenter.activity;

ArrayList<ServerConfig> servers =
        PrefsProvider.loadServers(activity);
int idx = ServerSettingsPresenter.indexOf(servers, server);
// Unlike the move, index 0 qualifies here. The host's ServerStatus is reset before the shorter
// list is saved. A server that is not found leaves both the list and its status as they are.
if (idx >= 0) {
	servers.remove(idx);

	ServerStatus.resetServer(
			activity, UrlHelper.getHost(server.url)
	);

	PrefsProvider.saveServers(activity, servers);
	presenter.refresh();
}
				break;
			}
		}
	}
}
