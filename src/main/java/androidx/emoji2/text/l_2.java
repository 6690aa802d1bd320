package androidx.emoji2.text;

import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.analysis.ActivityActionRunnable;
import app.analysis.AnalysisSessionController;
import app.analysis.LiveModeController;
import app.analysis.MapDownloadTask;
import app.analysis.MapHelper;
import app.analysis.ToastErrorTask;
import app.device.DeviceInfo2;
import app.log.AppLogger;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.analysis.MapDownloadService;

/**
 * Not emoji2: the app's merged Runnable, target plus two arguments, the job chosen by kind.
 * Kinds of the analysis screen:
 * 17 writes the export files to the chosen folder (background), then reports on the UI thread;
 * 19 remembers a shared device chosen as the selection (background);
 * 20 hands freshly loaded live samples to the live-mode controller (UI thread);
 * 21 loads the live status of a shared device just chosen (background);
 * 23 stores the status of a shared device found in the group index (background);
 * 24 reports a map download that failed after every attempt (main thread);
 * 25 draws the track again once the offline map file has been reloaded (main thread).
 * 27 loads the live status of the shown shared device (background);
 * 28 tests a server from the server editor and shows the answer (background, then UI thread).
 * Kind of the Trends screen:
 * 14 acts on the Health Connect permission state just read (UI thread): with heart-rate access
 *    the import goes on, without it the Health Connect screen opens to grant it.
 */
public final class l_2 implements Runnable {
    public final Object target;
    public final Object first;
    public final Object second;
    public final int kind;

    public l_2(Object target, Object first, Object second, int kind) {
        this.target = target;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 17: {
                AnalysisActivity activity = (AnalysisActivity) target;
                Uri treeUri = (Uri) first;
                String baseName = (String) second;
                DeviceInfo2 device = activity.pendingSession;
                ArrayList samples = activity.pendingItems;
                try {
                    activity.exportTrackFiles(treeUri, baseName, device, samples);
                    activity.runOnUiThread(new ActivityActionRunnable(activity, 7));
                } catch (Exception e) {
                    AppLogger.error("AnalysisActivity", "Export failed", e);
                    activity.runOnUiThread(new ToastErrorTask(activity, e, 2));
                }
                return;
            }
            case 19: {
                AnalysisSessionController controller = (AnalysisSessionController) target;
                controller.settings.putStringSetting("analysis_last_device_type", "remote", "general");
                controller.settings.putStringSetting("analysis_last_remote_uuid", (String) first, "general");
                controller.settings.putStringSetting("analysis_last_remote_name", (String) second, "general");
                return;
            }
            case 20: {
                LiveModeController controller = (LiveModeController) target;
                DeviceInfo2 session = (DeviceInfo2) first;
                // Samples loaded for a session that is no longer shown are dropped.
                DeviceInfo2 current = controller.sessionSource.currentDevice();
                if (current != null && current.deviceId == session.deviceId) {
                    controller.updateSamples((ArrayList) second);
                }
                return;
            }
            case 24: {
                MapDownloadService service = (MapDownloadService) target;
                String fileName = (String) first;
                Exception error = (Exception) second;
                String reason = error != null ? error.getMessage() : "unknown error";
                AppLogger.error("MapDownloadService", "Map download failed: " + fileName + ": " + reason);
                Toast.makeText(service, "Download failed: " + fileName + " (" + reason + ")", Toast.LENGTH_LONG).show();
                // Drops the row from any open map settings dialog and updates the notification.
                new MapDownloadTask(service, fileName, 2).run();
                return;
            }
            case 27: {
                // Live status of the shown shared device: first is the user uuid, second the
                // device name.
                ((app.core.DeviceRegistry) target).load((String) first, (String) second);
                return;
            }
            case 21: {
                // Live status of the shared device just chosen (background): first is the user
                // uuid, second the device name; shown in the analysis screen's live-status panel.
                app.core.DeviceRegistry registry = ((app.analysis.LiveSharingController) target).activity.liveStatusController;
                if (registry != null) {
                    registry.load((String) first, (String) second);
                }
                return;
            }
            case 28: {
                // Server test of the server editor (background): first is the server as entered,
                // second the label the answer is shown in (UI thread).
                app.server.ServerSettingsPresenter presenter = (app.server.ServerSettingsPresenter) target;
                String answer = app.health.HealthSharingHelper.testServerConnection(presenter.activity, (app.health.ServerConfig) first);
                android.widget.TextView label = (android.widget.TextView) second;
                presenter.activity.runOnUiThread(() -> label.setText(answer));
                return;
            }
            case 23: {
                // Stores the status of a shared device from the group index (background): first
                // is the MediaEntry, second its display name.
                ((app.sharing.SharedRecordingRepository) target).setStatus((media.store.MediaEntry) first, (String) second);
                return;
            }
            case 14: {
                org.cydarel.paiesque.MainActivity activity = (org.cydarel.paiesque.MainActivity) target;
                switch ((app.healthconnect.HealthPermissionState) first) {
                    case FULLY_GRANTED:
                    case PARTIALLY_GRANTED:
                        ((Runnable) second).run();
                        break;
                    case NOT_GRANTED:
                        activity.startActivityForResult(new android.content.Intent(activity, org.cydarel.paiesque.HealthConnectActivity.class), 1003);
                        break;
                    default:
                        activity.progressView.postStatus("Health Connect is not available on this phone");
                        break;
                }
                return;
            }
            case 25: {
                MapHelper helper = (MapHelper) target;
                List samples = (List) first;
                int[] thresholds = (int[]) second;
                if (samples != null && thresholds != null) {
                    helper.plotSamples(samples, thresholds);
                }
                return;
            }
        }
    }
}
