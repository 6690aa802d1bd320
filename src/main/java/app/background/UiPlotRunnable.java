/*
 * Carries a target, up to three arguments and a flag whose meanings depend on kind. Kind 0 loads a
 * help page into HelpActivity's WebView, either as a URL with an anchor or as HTML content, but
 * only while the activity is alive. Other kinds plot on a MapHelper. With the flag set and an
 * offline map, layers are built from the track data and posted to the main thread. Without the
 * flag, samples are handed to the location helper and prepared segments are applied through the
 * map style, with the elapsed times logged.
 */
package app.background;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;

import app.analysis.MapHelper;
import app.analysis.MapLayerUpdateTask;
import app.analysis.MapOverlay;
import app.analysis.MapStyleCallback;
import app.chat.ChatSyncManager;

/** Loads a help page (kind 0) or updates the map plot (other kinds). */
public final class UiPlotRunnable implements Runnable {
    public final int    kind;
    // kind 0: target = HelpActivity, firstArg = page url, secondArg = anchor, thirdArg = html content
    // other kinds: target = MapHelper, firstArg = track data, secondArg = samples, thirdArg = prepared route
    public final Object    target;
    public final Object    secondArg;
    public final Object    thirdArg;
    public final Object firstArg;
    /**
     * For kind 0, true selects URL-plus-anchor loading and false selects HTML loading. For other
     * kinds, true selects offline drawing and false selects online drawing.
     */
    public final boolean flag;
    public UiPlotRunnable(Object o, boolean b, Object a, Object second, java.io.Serializable c, int i) {
        kind = i;
        target = o;
        flag=b;
        firstArg = a;
        secondArg = second;
        thirdArg =c;
    }
    @Override public void run() {
        switch (kind) {
            case 0: {
                org.cydarel.paiesque.HelpActivity me=(org.cydarel.paiesque.HelpActivity) target;
                String path = (String) firstArg;
                String hash = (String) secondArg;
                String htmlContent = (String) thirdArg;
                int i=org.cydarel.paiesque.HelpActivity.RESULT_NONE;
                // The runnable may run after the activity has started finishing; in that case the
                // WebView is left untouched.
                if (!me.isFinishing() && !me.isDestroyed()) {
                    if (flag) {
                        // The anchor is joined with '#': path "help.html" and hash "sync" load
                        // "help.html#sync".
                        me.webView.loadUrl(path + "#" + hash);
                    } else {
                        // Using the asset folder as base URL lets relative links and images inside
                        // the HTML resolve from the app's assets.
                        me.webView.loadDataWithBaseURL("file:///android_asset/", htmlContent,
                                "text/html", "UTF-8", null);
                    }
                }
                break;
            }
            default: {
                MapHelper me=(MapHelper) target;
                app.chat.ZoneSegments trackData;
                trackData = (app.chat.ZoneSegments) firstArg;
                List samples = (List) secondArg;
                Map segments = (Map) thirdArg;
                long t0=System.currentTimeMillis();
                // Offline drawing needs both the map file and the helper. If the flag is true but
                // either is null, the next check also fails because it requires a false flag, so
                // nothing is drawn.
                if (flag && me.offlineMapFile!=null && me.offlineHelper!=null) {
                    MapOverlay lm=me.offlineHelper;
                    java.util.ArrayList layers;
                    layers = MapOverlay.createLayers(trackData);
                    // Layer changes are posted to the main looper, so this works even when the
                    // runnable runs on another thread.
                    new Handler(Looper.getMainLooper()).post(new MapLayerUpdateTask(lm,false,layers,null));
                    app.log.AppLogger.verbose("MapHelper",
                            "plotSamples[ui] offline drawTrackFromSegments took "
                                    +(System.currentTimeMillis()-t0)+" ms");
                    // The break skips the online path after offline drawing.
                    break;
                }
                if (!flag && me.locationHelper!=null) {
                    me.locationHelper.samples=samples;
                    // A second timestamp splits the logged time into the marker update and the
                    // route application.
                    long t1=System.currentTimeMillis();
                    app.log.AppLogger.verbose("MapHelper",
                            "plotSamples[ui] setSamplesForMarker took "+(t1-t0)+" ms");
                    // The route is applied only for a non-empty segment map. getStyle hands the
                    // style to MapStyleCallback together with the segments.
                    if (segments!=null && !segments.isEmpty()) {
                        ((org.maplibre.android.maps.MapLibreMap) me.locationHelper.map)
                                .getStyle(new MapStyleCallback(me.locationHelper,1,segments));
                    }
                    app.log.AppLogger.verbose("MapHelper",
                            "plotSamples[ui] applyPreparedRoute took "
                                    +(System.currentTimeMillis()-t1)+" ms");
                }
                break;
            }
        }
    }
}
