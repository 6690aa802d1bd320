/*
 * Runs the background half of plotting samples on the map, then posts the result to the main
 * thread. Which constructor is used decides the mode. In mode 0, samples are only downsampled to
 * maxPoints and passed to a UiActionTask. In mode 1, they are downsampled, split into zone
 * segments by three thresholds, merged, and optionally turned into per-zone GeoJSON before a
 * UiPlotRunnable is posted. Each step of mode 1 logs how long it took.
 */
package app.analysis;

import android.os.Handler;
import android.os.Looper;

import app.background.UiPlotRunnable;
import app.chat.ZoneSegments;
import app.core.GeoJsonWriter;
import app.healthconnect.AppUtils;
import app.log.AppLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class PlotSamplesTask implements Runnable {
    public final int mode;
    public final MapHelper helper;
    public final List samples;
    public final int maxPoints;
    public final boolean includeZones;
    public final int[] thresholds;

    /**
     * The argument order (list, int, boolean, int[]) selects mode 0.
     */
    public PlotSamplesTask(MapHelper mapHelper, List list, int i, boolean z, int[] iArr) {
        this.mode = 0;
        this.helper = mapHelper;
        this.samples = list;
        this.maxPoints = i;
        this.includeZones = z;
        this.thresholds = iArr;
    }

    /**
     * The argument order (list, int, int[], boolean) selects mode 1.
     */
    public PlotSamplesTask(MapHelper mapHelper, List list, int i, int[] iArr, boolean z) {
        this.mode = 1;
        this.helper = mapHelper;
        this.samples = list;
        this.maxPoints = i;
        this.thresholds = iArr;
        this.includeZones = z;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        MapHelper mapHelper = this.helper;
        switch (mode) {
            case 0:
                // Downsampling runs on the calling thread, and only the UI update is posted to the
                // main looper.
                List downsample = MapHelper.downsample(samples, maxPoints);
                new Handler(Looper.getMainLooper()).post(new UiActionTask(mapHelper, includeZones, downsample, thresholds, 4));
                break;
            default:
                long jCurrentTimeMillis = System.currentTimeMillis();
                List downsample2 = MapHelper.downsample(samples, maxPoints);
                long jCurrentTimeMillis2 = System.currentTimeMillis();
                AppLogger.verbose("MapHelper", "plotSamples[bg] limitTrackPoints took " + (jCurrentTimeMillis2 - jCurrentTimeMillis) + " ms, limited=" + downsample2.size());
                int[] iArr = this.thresholds;
                // Mode 1 reads thresholds[0] to thresholds[2], so it needs an array of at least
                // three entries.
                ZoneSegments chatSyncManagerBuildZoneSegments = AppUtils.buildZoneSegments(downsample2, iArr[0], iArr[1], iArr[2]);
                long jCurrentTimeMillis3 = System.currentTimeMillis();
                AppLogger.verbose("MapHelper", "plotSamples[bg] colourise took " + (jCurrentTimeMillis3 - jCurrentTimeMillis2) + " ms");
                ZoneSegments chatSyncManagerMergeSegmentSet = MapHelper.mergeSegmentSet(chatSyncManagerBuildZoneSegments);
                long jCurrentTimeMillis4 = System.currentTimeMillis();
                AppLogger.verbose("MapHelper", "plotSamples[bg] mergeSmallSegments took " + (jCurrentTimeMillis4 - jCurrentTimeMillis3) + " ms");
                boolean z = this.includeZones;
                MapHelper mapHelper2 = this.helper;
                HashMap mapBuildZoneGeoJsonMap;
                // GeoJSON is built here only when includeZones is false and a location helper
                // exists. In every other case a null map is posted, and the UI side receives only
                // the merged segments.
                if (!z && mapHelper2.locationHelper != null) {
                    mapBuildZoneGeoJsonMap = new HashMap<>();
                    String subJson = GeoJsonWriter.segmentsToGeoJson((ArrayList) chatSyncManagerMergeSegmentSet.subSegments);
                    String lowJson = GeoJsonWriter.segmentsToGeoJson((ArrayList) chatSyncManagerMergeSegmentSet.lowSegments);
                    String moderateJson = GeoJsonWriter.segmentsToGeoJson((ArrayList) chatSyncManagerMergeSegmentSet.moderateSegments);
                    String highJson = GeoJsonWriter.segmentsToGeoJson((ArrayList) chatSyncManagerMergeSegmentSet.highSegments);
                    // A zone whose GeoJSON is null is left out, so the map holds only the keys
                    // "route-sub", "route-low", "route-moderate" and "route-high" that have
                    // content.
                    if (subJson != null) {
                        mapBuildZoneGeoJsonMap.put("route-sub", subJson);
                    }
                    if (lowJson != null) {
                        mapBuildZoneGeoJsonMap.put("route-low", lowJson);
                    }
                    if (moderateJson != null) {
                        mapBuildZoneGeoJsonMap.put("route-moderate", moderateJson);
                    }
                    if (highJson != null) {
                        mapBuildZoneGeoJsonMap.put("route-high", highJson);
                    }
                    AppLogger.verbose("MapHelper", "plotSamples[bg] buildZoneGeoJsonMap took " + (System.currentTimeMillis() - jCurrentTimeMillis4) + " ms");
                } else {
                    mapBuildZoneGeoJsonMap = null;
                }
                // The UI runnable gets the same includeZones flag, the merged segments, the
                // downsampled list and the map, which may be null.
                new Handler(Looper.getMainLooper()).post(new UiPlotRunnable(mapHelper2, z, chatSyncManagerMergeSegmentSet, downsample2, mapBuildZoneGeoJsonMap, 1));
                break;
        }
    }
}
