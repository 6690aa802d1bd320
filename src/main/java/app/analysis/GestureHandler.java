/*
 * One listener serves four targets picked by kind. Kind 0 hit-tests offline map markers, kind 1
 * zooms and pans a ZoomableImageView, kind 2 opens day details or resets a chart window, and kind
 * 3 records a TapState press. Each override handles only its own kinds and defers the rest to
 * SimpleOnGestureListener, whose defaults return false. The target is cast per kind, so kind and
 * target type must match.
 */
package app.analysis;

import org.mapsforge.core.model.LatLong;
import android.app.Activity;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import app.chart.ChartDismissListener;
import app.chart.DayDetailView;
import app.chart2.AcwrChartRenderer;
import app.chart2.ChartController;
import app.chart2.ChartView;
import app.heartrate.ui.ZoomableImageView;
import app.log.AppLogger;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.overlay.Marker;
import touch.TapState;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Thin bridge: {@link GestureDetector} hands gesture events here, we delegate back to the owner's logic. */
public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    public final Object target;
    public final int kind;

    public GestureHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        switch (kind) {
            case 0: {
                MapHelper helper = (MapHelper) target;
                // Without a map view the tap is not consumed.
                if (helper.offlineMapView == null) return false;
                final double tapX = e.getX();
                final double tapY = e.getY();
                if (helper.offlineMapView != null && !helper.markerDevices.isEmpty()) {
                    double[] bounds = new double[4];
                    // The checks below read bounds as min latitude, max latitude, min longitude
                    // and max longitude. Markers outside the view are skipped before being
                    // projected to pixels.
                    helper.getVisibleBounds(bounds);

                    // Last-added markers are checked first
                    for (int i = helper.markerLayers.size() - 1; i >= 0; i--) {
                        Marker marker = (Marker) helper.markerLayers.get(i);
                        PeerMarker info = (PeerMarker) helper.markerDevices.get(marker);
                        if (info == null) continue;

                        LatLong pos;
                        // Position and bitmap are each read while holding the marker's monitor.
                        synchronized (marker) {
                            pos = marker.getLatLong();
                        }
                        if (pos == null) continue;
                        if (pos.latitude < bounds[0] || pos.latitude > bounds[1]
                                || pos.longitude < bounds[2] || pos.longitude > bounds[3]) continue;

                        Point screen = helper.offlineMapView.getMapViewProjection().toPixels(pos);
                        if (screen == null) continue;

                        Bitmap iconObj;
                        synchronized (marker) {
                            iconObj = marker.getBitmap();
                        }
                        if (iconObj == null) continue;
                        Bitmap icon = iconObj;
                        int width = icon.getWidth();
                        int height = icon.getHeight();
                        // The icon box is centred horizontally on the point, with its bottom edge
                        // at the point. For example, a 40×60 icon at pixel (200, 300) covers x
                        // 180–220 and y 240–300, edges included.
                        double left = screen.x - width / 2.0;
                        double top = screen.y - height;

                        if (tapX >= left && tapX <= width + left
                                && tapY >= top && tapY <= height + top) {
                            AppLogger.debug("MapHelper", "Offline marker tapped: " + info.displayName + " kind=" + info.kind);
                            // The marker action is posted to the main looper and the tap is
                            // consumed, so only the first hit in reverse layer order reacts.
                            new Handler(Looper.getMainLooper())
                                    .post(new BackgroundTask(helper, 1, info));
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        return super.onSingleTapUp(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        switch (kind) {
            case 1:
                ZoomableImageView iv = (ZoomableImageView) target;
                if (iv.singleTapListener != null) {
                    iv.singleTapListener.run();
                }
                return true;
            case 2:
                ChartView chart = (ChartView) target;
                // Taps during a scroll are ignored, and a non-positive scale would break the
                // division below.
                if (chart.scrolling || chart.scaleX <= 0) return false;
                ChartController chartController = chart.theme;
                // Screen x is divided by the scale and shifted by the offset to get chart-space x.
                float touchX = e.getX() / chart.scaleX - chart.offsetX;

                // Map the tap position to a bar group and collect that group's dates.
                List<LocalDate> groupDates = Collections.emptyList();
                AcwrChartRenderer cv = chartController.chartView;
                if (cv != null && chartController.statsSource != null) {
                    int groupIdx = -1;
                    if (cv.labels != null && !cv.labels.isEmpty()) {
                        float totalBarW = cv.barSlotWidth + cv.spacing;
                        if (!(totalBarW <= 0)) {
                            // Each label takes one slot plus spacing. For example, leftMargin 40,
                            // slot 20, spacing 10 and touchX 105 give floor(65 / 30) = group 2.
                            // Results outside the label range leave groupIdx at -1.
                            int candidate = (int) Math.floor((touchX - cv.leftMargin) / totalBarW);
                            if (candidate >= 0 && candidate < cv.labels.size()) groupIdx = candidate;
                        }
                    }
                    if (groupIdx >= 0 && chartController.visibleDates != null) {
                        // Group n covers groupSize consecutive visible dates, and the last group
                        // is cut short. For example, groupSize 7 with 30 dates gives group 4 the
                        // indices 28 and 29.
                        int fromIdx = groupIdx * chartController.groupSize;
                        if (fromIdx >= chartController.visibleDates.size()) {
                            groupDates = Collections.emptyList();
                        } else {
                            int toIdx = Math.min(fromIdx + chartController.groupSize,
                                    chartController.visibleDates.size());
                            // Copied because subList is only a view of visibleDates.
                            groupDates = new ArrayList<>(chartController.visibleDates.subList(fromIdx, toIdx));
                        }
                    }
                }
                if (!groupDates.isEmpty()) {
                    DayDetailView detail = (DayDetailView) chartController.statsSource.onOpenDetail;
                    Activity a = detail.activity;
                    // Nothing opens while loadedKey is Integer.MIN_VALUE.
                    if (!groupDates.isEmpty() && detail.loadedKey != Integer.MIN_VALUE) {
                        // A new dialog with a scrolling vertical container is built only when none
                        // is showing. Otherwise the open dialog is reused and loadDays refills it.
                        if (detail.dataLoader == null || !detail.dataLoader.isShowing()) {
                            detail.dataLoader = new f5.e_2(a);
                            detail.container = new LinearLayout(a);
                            detail.container.setOrientation(LinearLayout.VERTICAL);
                            detail.container.setPadding(detail.dp(20), detail.dp(8), detail.dp(20), detail.dp(24));
                            NestedScrollView sv = new NestedScrollView(a, null);
                            sv.addView(detail.container);
                            detail.dataLoader.setContentView(sv);
                            detail.dataLoader.setOnDismissListener(new ChartDismissListener(detail));
                            detail.dataLoader.show();
                        }
                        detail.loadDays(groupDates);
                    }
                }
                // The tap counts as handled even when it hit no group.
                return true;
        }
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        switch (kind) {
            case 1:
                ZoomableImageView iv = (ZoomableImageView) target;
                // The 1.01 tolerance absorbs float error near scale 1. When zoomed in, the matrix
                // resets; otherwise it zooms 2.5 times about the tap point. centerAndClamp then
                // runs in both cases.
                if (iv.getCurrentScale() > 1.01f) {
                    iv.suppMatrix.reset();
                } else {
                    iv.suppMatrix.postScale(2.5f, 2.5f, e.getX(), e.getY());
                }
                iv.centerAndClamp();
                return true;
            case 2:
                ChartController chartController = ((ChartView) target).theme;
                // Sets the window to the 28 days ending at the last date in allDates, since
                // minusDays(27) is inclusive, and stores 28 under "visible_days". An empty date
                // list is consumed without change.
                if (chartController.allDates == null || chartController.allDates.isEmpty()) return true;
                LocalDate mostRecent = (LocalDate) kotlin.collections.CollectionsKt.last(chartController.allDates);
                chartController.visibleStart = mostRecent.minusDays(27);
                chartController.visibleEnd = mostRecent;
                chartController.visibleDays = 28;
                chartController.prefs.edit().putInt("visible_days", chartController.visibleDays).apply();
                chartController.updateChartView(true, true);
                return true;
        }
        return super.onDoubleTap(e);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        switch (kind) {
            case 1:
                // Kind 1 claims the down event; other kinds keep the default false.
                return true;
        }
        return super.onDown(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) {
        switch (kind) {
            case 1:
                ZoomableImageView iv = (ZoomableImageView) target;
                // Panning works only while zoomed past 1.01. onScroll distances are previous minus
                // current position, hence the negation.
                if (iv.getCurrentScale() <= 1.01f) return false;
                iv.suppMatrix.postTranslate(-distX, -distY);
                iv.centerAndClamp();
                return true;
        }
        return super.onScroll(e1, e2, distX, distY);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        switch (kind) {
            case 3:
                // Only the down event of the second tap sets pressed and its point; other
                // double-tap events are consumed without change.
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    ((TapState) target).pressed = true;
                    ((TapState) target).downPoint = new PointF(e.getX(), e.getY());
                }
                return true;
        }
        return super.onDoubleTapEvent(e);
    }
}
