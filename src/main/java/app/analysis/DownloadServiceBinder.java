/*
 * A Binder that carries a reference to the MapDownloadService, so a bound client can reach the
 * service object directly.
 */
package app.analysis;

import android.os.Binder;

import org.cydarel.paiesque.analysis.MapDownloadService;

public final class DownloadServiceBinder extends Binder {
    public final MapDownloadService service;

    public DownloadServiceBinder(MapDownloadService mapDownloadService) {
        this.service = mapDownloadService;
    }
}
