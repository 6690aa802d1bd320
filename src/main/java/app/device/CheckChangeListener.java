/*
 * Routes a checkbox toggle to one of several owners, chosen by the kind given at construction.
 * Owner and payload are stored untyped and cast only in onCheckedChanged, so each kind must be
 * built with its matching pair or the toggle throws ClassCastException. Kinds 0 to 2 add or remove
 * an entry in a RecordingActivity's deviceTracker, kind 3 reacts only to checking, and every other
 * kind submits a BackgroundTask through ServerSettingsPresenter.
 */
package app.device;

import android.widget.CompoundButton;

import app.analysis.MapSettingsFragment;
import app.analysis.TileServer;
import app.core.SettingsStore;
import app.health.ServerConfig;
import app.server.ServerSettingsPresenter;
import app.task.BackgroundTask;

import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.recording.RecordingActivity;

/**
 * kinds 0 to 2 toggle deviceSetTracker on RecordingActivity with a Device, a DeviceEntry or a
 * name string. Kind 3 selects a tile server, and any other kind applies a server setting.
 */
public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Selects the branch in onCheckedChanged; any value other than 0 to 3, negative ones included,
     * falls to the default server-setting branch.
     */
    public final int kind;
    public final Object owner;
    public final Object payload;

    /**
     * Nothing is checked here, so a mismatched owner or payload only fails when the box is
     * toggled.
     */
    public CheckChangeListener(Object owner, int kind, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        switch (this.kind) {
            case 0: {
                RecordingActivity activity = (RecordingActivity) this.owner;
                // Removal passes only the name, so the tracker entry is found by name alone,
                // whatever id was given when it was added.
                DeviceInfo2 device = (DeviceInfo2) this.payload;
                if (isChecked) {
                    // A Device is tracked by name with its id. Scanned entries (kinds 1 and 2)
                    // use -1 because they have no id.
                    activity.deviceTracker.addDevice(device.name, device.deviceId);
                    return;
                } else {
                    activity.deviceTracker.removeDevice(device.name);
                    return;
                }
            }
            case 1: {
                RecordingActivity activity = (RecordingActivity) this.owner;
                String name = ((DeviceEntry) this.payload).name;
                if (isChecked) {
                    activity.deviceTracker.addDevice(name, -1L);
                    return;
                } else {
                    activity.deviceTracker.removeDevice(name);
                    return;
                }
            }
            case 2: {
                RecordingActivity activity = (RecordingActivity) this.owner;
                // UiUpdateTask builds this kind with the scanned device's address as payload, so
                // for scanned devices the tracker key is the address.
                String key = (String) this.payload;
                if (isChecked) {
                    activity.deviceTracker.addDevice(key, -1L);
                    return;
                } else {
                    activity.deviceTracker.removeDevice(key);
                    return;
                }
            }
            case 3: {
                MapSettingsFragment settingsFragment = (MapSettingsFragment) this.owner;
                TileServer server = (TileServer) this.payload;
                // Unchecking is ignored, so the earlier selection stays in selectedServer and in
                // the controller until another box is checked.
                if (isChecked) {
                    String serverName = server.name;
                    // The same name goes first to the fragment, then to the activity's
                    // mapSettingsController, and is written under the analysis_tile_server key
                    // before the controller call.
                    settingsFragment.selectedServer = serverName;
                    // The fragment's listener must be an AnalysisActivity, or this cast throws.
                    com.google.android.material.datepicker.d controller = ((AnalysisActivity) settingsFragment.listener).mapSettingsController;
                    controller.f = serverName;
                    ((SettingsStore) controller.b).putString("analysis_tile_server", serverName);
                    controller.a(serverName);
                    return;
                }
                return;
            }
            default:
                ServerSettingsPresenter presenter = (ServerSettingsPresenter) this.owner;
                ServerConfig config = (ServerConfig) this.payload;
                // Runs on both checking and unchecking, passing isChecked and the config to a
                // BackgroundTask built with the constant 6 as its last argument.
                ServerSettingsPresenter.submit(new BackgroundTask(presenter, config, isChecked, 6));
                return;
        }
    }
}
