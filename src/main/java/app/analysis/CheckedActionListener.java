/*
 * Reacts to check changes in two settings screens, chosen by the action code. Code 0 treats a list
 * of RadioButtons as one group, and a new choice switches the map to the chosen offline map file.
 * Any other code keeps at least one server checked in a group and saves the checked set. target,
 * checkBoxes and payload are typed by the code, so they must match it.
 */
package app.analysis;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.io.File;
import java.util.Iterator;

import app.concurrent.AppExecutors;
import app.core.DispatchHolder;
import app.health.EntryKey;
import app.log.AppLogger;
import app.tasks.SaveNameTask;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.chat.GroupInfoActivity;

public final class CheckedActionListener implements CompoundButton.OnCheckedChangeListener {
    public final int action;
    public final Object target;
    public final java.util.ArrayList checkBoxes;
    public final Object payload;

    public CheckedActionListener(Object target, java.util.ArrayList checkBoxes, Object payload, int action) {
        this.action = action;
        this.target = target;
        this.checkBoxes = checkBoxes;
        this.payload = payload;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (this.action) {
            case 0:
                MapSettingsFragment owner = (MapSettingsFragment) this.target;
                java.util.ArrayList checkBoxes = this.checkBoxes;
                Device payloadDevice = (Device) this.payload;
                // Only a check acts; unchecks, including the ones made below, skip this whole
                // branch.
                if (isChecked) {
                    Iterator it = checkBoxes.iterator();
                    while (it.hasNext()) {
                        RadioButton rb = (RadioButton) it.next();
                        if (rb != button) {
                            rb.setChecked(false);
                        }
                    }

                    MapSettingsListener listener = owner.listener;
                    if (listener instanceof AnalysisActivity) {
                        // Offline mode is applied at the end of this branch even when
                        // mapController is null or the file is missing.
                        AnalysisActivity activity = (AnalysisActivity) listener;
                        DispatchHolder holder = activity.mapController;
                        if (holder != null) {
                            MapHelper mapHelper = (MapHelper) holder.delegate;
                            mapHelper.getClass();

                            String filename = payloadDevice.fileName;
                            // The file is looked up as offline_maps/<fileName> under the app's
                            // files directory.
                            File localFile = new File(mapHelper.context.getFilesDir(), "offline_maps/" + filename);
                            // A missing file only logs a warning; the saved preference and the
                            // current map stay as they were.
                            if (!localFile.exists()) {
                                AppLogger.warn("MapHelper", "Selected offline map file does not exist: " + localFile.getAbsolutePath());
                            } else {
                                mapHelper.preferences.setStringSetting("offline_map_filename", filename);
                                mapHelper.offlineMapFile = localFile;
                                // Before the style has loaded the file is only recorded. Once the
                                // style is loaded, hasCentered is reset and the map is reloaded
                                // from the file.
                                if (mapHelper.styleLoaded) {
                                    mapHelper.hasCentered = false;
                                    mapHelper.offlineHelper.loadMap(localFile, new MapStateTask(mapHelper, 1));
                                }
                            }
                            if (activity.liveMode) {
                                activity.liveModeController.refreshDisplay();
                            }
                        }
                        ((AnalysisActivity) owner.listener).applyOfflineMode(true);
                    }
                }
                break;
            default:
                GroupInfoActivity activity2 = (GroupInfoActivity) this.target;
                java.util.ArrayList checkBoxes2 = this.checkBoxes;
                EntryKey payload = (EntryKey) this.payload;

                int i = GroupInfoActivity.NO_OPTIONS;
                // The String tags of the checked boxes form the new server selection.
                java.util.ArrayList selected = new java.util.ArrayList();
                for (CheckBox cb : (java.util.ArrayList<CheckBox>) checkBoxes2) {
                    if (cb.isChecked()) {
                        selected.add((String) cb.getTag());
                    }
                }

                // Unchecking the last box is undone. setChecked(true) fires this listener again
                // with that box checked, which then saves a one-server selection if the box is
                // among checkBoxes.
                if (selected.isEmpty()) {
                    button.setChecked(true);
                    android.widget.Toast.makeText(activity2, "A group needs at least one server.", android.widget.Toast.LENGTH_SHORT).show();
                } else {
                    // The save is handed to the shared IO executor rather than run inside the
                    // callback.
                    AppExecutors.getInstance().ioExecutor.execute(new SaveNameTask(activity2, payload, selected, 6));
                }
                break;
        }
    }
}
