/*
 * Pushes one map-download progress update to every registered progress listener of the service.
 * The update carries the zoom range, region and file name. When run, it walks the service's
 * progressListeners. Each holder's settings session gets updateDownloadProgress, but only if its
 * downloads container is set.
 */
package app.analysis;

import java.util.concurrent.CopyOnWriteArrayList;

import org.cydarel.paiesque.analysis.MapDownloadService;

public final class MapDownloadNotifier implements Runnable {
    public final MapDownloadService service;
    public final String region;
    public final int minZoom;
    public final int maxZoom;
    public final String fileName;

    public MapDownloadNotifier(MapDownloadService service, String region, int minZoom, int maxZoom, String fileName) {
        this.service = service; this.region = region; this.minZoom = minZoom; this.maxZoom = maxZoom;
        this.fileName = fileName;
    }

    @Override public void run() {
        // Iteration works on a snapshot of the copy-on-write list, so listeners added or removed
        // meanwhile cause no ConcurrentModificationException.
        for (SessionHolder listener : (CopyOnWriteArrayList<SessionHolder>) service.progressListeners) {
            MapSettingsFragment session = listener.session;
            // Sessions whose downloads container is null are skipped rather than updated.
            if (session.downloadsContainer != null) {
                session.updateDownloadProgress(minZoom, maxZoom, region, fileName);
            }
        }
    }
}
