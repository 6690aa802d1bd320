/*
 * Runs one marker refresh on the calling thread. It reloads tracks, gathers local and then remote
 * markers into one list, and hands that list to publish.
 */
package app.analysis;

import java.util.ArrayList;

import app.log.AppLogger;

/**
 * Collects local and remote markers in the background and publishes them,
 * also when collecting fails.
 */
public final class MarkerRefreshTask implements Runnable {

    public final DeviceListController controller;
    public final boolean forceRefresh;
    public final long sinceMillis;

    public MarkerRefreshTask(DeviceListController controller, boolean forceRefresh, long sinceMillis) {
        this.controller = controller;
        this.forceRefresh = forceRefresh;
        this.sinceMillis = sinceMillis;
    }

    @Override
    public final void run() {
        DeviceListController controller = this.controller;
        boolean forceRefresh = this.forceRefresh;
        long sinceMillis = this.sinceMillis;

        // An exception stops gathering at the step that threw. Markers added by earlier steps stay
        // in the list that publish receives.
        ArrayList ms = new ArrayList<>();
        try {
            controller.mapContext.reloadTracks();
            controller.collectLocal(ms, forceRefresh, sinceMillis);
            controller.collectRemote(ms, sinceMillis);
        } catch (Exception e) {
            AppLogger.error("AnalysisMarkerController", "refreshMarkers failed", e);
        }
        controller.publish(ms);
    }
}
