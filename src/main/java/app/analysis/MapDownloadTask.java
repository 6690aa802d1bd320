package app.analysis;

import android.widget.Toast;

import java.util.concurrent.CopyOnWriteArrayList;

import org.cydarel.paiesque.analysis.MapDownloadService;

/**
 * Main-thread report that a download has left the service: 0 cancelled from the notification,
 * 1 finished and validated, 2 removed with its partial file. Every bound settings dialog drops
 * the download's row; a finished map also appears in the offline list. The notification then
 * follows the remaining downloads.
 */
public final class MapDownloadTask implements Runnable {
    public final MapDownloadService service;
    public final String fileName;
    public final int kind;

    public MapDownloadTask(MapDownloadService service, String fileName, int kind) {
        this.service = service;
        this.fileName = fileName;
        this.kind = kind;
    }

    @Override
    public void run() {
        for (SessionHolder listener : (CopyOnWriteArrayList<SessionHolder>) service.progressListeners) {
            MapSettingsFragment fragment = listener.session;
            if (fragment == null) continue;
            MapSettingsFragment.removeDownloadRow(fragment, fileName);
            if (kind == 1) {
                fragment.refreshOfflineMapsList();
            }
        }
        if (kind == 1) {
            Toast.makeText(service, "Map downloaded: " + fileName, Toast.LENGTH_SHORT).show();
        }
        service.updateNotification();
    }
}
