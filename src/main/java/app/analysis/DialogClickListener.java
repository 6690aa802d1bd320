/*
 * One dialog click handler shared by several screens. The mode given at construction picks the
 * branch, and target and argument are cast to the types that branch expects, so a mismatched
 * combination fails with a ClassCastException at click time. Most branches hand work to the disk
 * I/O executor or another background runner and return. The map branch deletes a file directly on
 * the clicking thread. Any mode without a case, such as 7, falls through to the share-into branch,
 * which queues a share and closes that activity.
 */
package app.analysis;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;

import app.chat.ChatMessage;
import app.chat.MessageTask;
import app.chat.ShareTask;
import app.concurrent.AppExecutors;
import app.core.DispatchHolder;
import app.listeners2.DispatchTask;
import app.health.EntryKey;
import app.health.ServerConfig;
import app.server.ServerSettingsPresenter;
import app.sharing.DeviceRecord;
import app.util.DateUtils2;
import app.dispatch2.DispatchRunnable;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.analysis.OnlineMapBrowserActivity;
import org.cydarel.paiesque.chat.ChatActivity;
import org.cydarel.paiesque.chat.GroupInfoActivity;
import org.cydarel.paiesque.chat.ShareIntoActivity;
import org.cydarel.paiesque.settings.IdentityPhraseSaver;
import org.cydarel.paiesque.settings.SharingSettingsActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final Object argument;
    public final int mode;

    /**
     * n is the clicked item's position. Branches 1 and 3 use it as a list index; the others ignore
     * it.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        switch (this.mode) {
            case 5: {
                ChatActivity activity = (ChatActivity) this.target;
                ChatMessage message = (ChatMessage) this.argument;
                int i = ChatActivity.initialMode;
                AppExecutors.get().diskIO.execute(new MessageTask(activity, message, 2));
                return;
            }
            case 6: {
                GroupInfoActivity activity = (GroupInfoActivity) this.target;
                EntryKey key = (EntryKey) this.argument;
                int i = GroupInfoActivity.initialMode;
                AppExecutors.get().diskIO.execute(new BackgroundTask(activity, 22, key));
                return;
            }
            case 2: {
                MapSettingsFragment fragment = (MapSettingsFragment) this.target;
                Device device = (Device) this.argument;
                com.google.android.material.datepicker.d settings = ((AnalysisActivity) fragment.listener).mapSettingsController;
                MapHelper maps = (MapHelper) ((DispatchHolder) settings.c).delegate;
                // The map file is resolved from the device's file name under the offline_maps
                // folder in the app's private files directory.
                File file = new File(maps.context.getFilesDir(), "offline_maps/" + device.fileName);
                // A file that is already gone is skipped.
                if (file.exists()) {
                    file.delete();
                }
                File current = maps.offlineMapFile;
                // Forget the deleted map if it was the one in use
                if (current != null && current.getAbsolutePath().equals(file.getAbsolutePath())) {
                    maps.offlineMapFile = null;
                    // The stored setting is blanked too, so the preference agrees with the cleared
                    // in-memory field.
                    maps.preferences.putStringSetting("offline_map_filename", "", "general");
                }
                // A DispatchRunnable on the map settings controller is posted to the current
                // thread's looper 200 ms later, and the dialog is dismissed right away.
                new Handler().postDelayed(new DispatchRunnable(10, settings), 200L);
                fragment.dismiss();
                return;
            }
            case 4: {
                SharingSettingsActivity activity = (SharingSettingsActivity) this.target;
                String phrase = (String) this.argument;
                SharingSettingsActivity.runInBackground(new IdentityPhraseSaver(activity, phrase, 1));
                return;
            }
            case 0: {
                AnalysisActivity activity = (AnalysisActivity) this.target;
                DeviceRecord record = (DeviceRecord) this.argument;
                AnalysisSessionController2 sharing = activity.sharingController;
                // Without a sharing controller the click does nothing.
                if (sharing != null) {
                    AppExecutors.get().diskIO.execute(new DispatchTask(sharing, 24, record));
                }
                return;
            }
            case 1: {
                AnalysisActivity activity = (AnalysisActivity) this.target;
                String[] urls = (String[]) this.argument;
                MapSettingsFragment dialog = (MapSettingsFragment) activity.mapSettingsController.g;
                if (dialog != null) {
                    dialog.dismiss();
                }
                Intent intent = new Intent(activity, OnlineMapBrowserActivity.class);
                // The clicked index selects the start URL: for example, n = 1 opens urls[1]. n
                // must lie within the array.
                intent.putExtra("initial_url", urls[n]);
                activity.startActivity(intent);
                return;
            }
            case 3: {
                ServerSettingsPresenter presenter = (ServerSettingsPresenter) this.target;
                ArrayList entries = (ArrayList) this.argument;
                // The entry after the list stands for a new one
                if (n == entries.size()) {
                    presenter.showEditor(null, true);
                } else {
                    // An existing entry's URL is normalized before it is handed to the background
                    // task.
                    String text = DateUtils2.normalizeId(((ServerConfig) entries.get(n)).url);
                    ServerSettingsPresenter.post(new BackgroundTask(presenter, 9, text));
                }
                return;
            }
        }
        // Reached for every mode that has no case above.
        ShareIntoActivity activity = (ShareIntoActivity) this.target;
        ArrayList entries = (ArrayList) this.argument;
        int i = ShareIntoActivity.initialMode;
        AppExecutors.get().diskIO.execute(new ShareTask(activity, entries, 2));
        // The activity finishes as soon as the share task is queued, without waiting for it to
        // complete.
        activity.finish();
    }

    public DialogClickListener(Object object, int n, Object object2) {
        this.mode = n;
        this.target = object;
        this.argument = object2;
    }
}
