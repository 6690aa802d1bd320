/*
 * One item-selection listener class reused by several screens. The mode number given at
 * construction picks which kind of object it drives, and the object is cast to match, so the mode
 * and the object type must agree or the cast throws. Mode 0 sets the log viewer's level filter and
 * reloads. Mode 1 calls setListSelectionHidden(false) on the object's g field. Mode 2 passes the
 * position to a SearchView. Mode 3 applies the selected chart item as a track location. Any other
 * mode recounts heart-rate samples.
 */
package app.log;

import android.view.View;
import android.widget.AdapterView;

import m.SearchView;

import java.util.ArrayList;

import app.analysis.AnalysisActivityListener;
import app.device.DeviceInfo2;
import app.heartrate.ui.DeleteHeartRateFragment;

import app.ui.ChartView;

import m.l1_2;
import m.x1_2;

import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.logging.LogViewerActivity;

public final class LogSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int forward;
    public final Object object;

    public LogSelectionListener(int forward, Object object) {
        this.forward = forward;
        this.object = object;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        x1_2 mapHelper;
        l1_2 downloadRequest;
        ChartView chartView;
        AnalysisActivityListener analysisActivityListener;
        switch (this.forward) {
            case 0:
                // Position 0 is an "all levels" entry, so position n selects LogLevel.values()[n -
                // 1]; for example, 1 gives VERBOSE and 5 gives ERROR. A null level makes
                // filterEntries keep every level.
                if (position != 0) {
                    ((LogViewerActivity) this.object).selectedLevel = LogLevel.values()[position - 1];
                } else {
                    ((LogViewerActivity) this.object).selectedLevel = null;
                }
                ((LogViewerActivity) this.object).loadLogs();
                break;
            case 1:
                // Skips position -1, which AdapterView uses to mean no selection.
                if (position != -1) {
                    mapHelper = (x1_2) this.object;
                    downloadRequest = mapHelper.g;
                    if (downloadRequest != null) {
                        downloadRequest.setListSelectionHidden(false);
                    }
                }
                break;
            case 2:
                ((SearchView) this.object).n(position);
                break;
            case 3:
                chartView = (ChartView) this.object;
                analysisActivityListener = (AnalysisActivityListener) chartView.callback;
                // Checks the index against the item list so that a stale position cannot read past
                // its end, and does nothing while no callback is attached.
                if (analysisActivityListener != null && position >= 0 && position < ((ArrayList) chartView.items).size()) {
                    DeviceInfo2 track = (DeviceInfo2) ((ArrayList) chartView.items).get(position);
                    AnalysisActivityListener trackPointsRecord = (AnalysisActivityListener) chartView.callback;
                    AnalysisActivity analysisActivity = trackPointsRecord.activity;
                    int initialMode = AnalysisActivity.initialMode;
                    // Only the track is passed; the other two arguments are null.
                    analysisActivity.applyTrackLocation(track, null, null);
                }
                break;
            default:
                ((DeleteHeartRateFragment) this.object).countSamples();
        }
        return;
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
        // Every mode ignores an empty selection, so whatever state was last applied stays in
        // place.
        switch (this.forward) {
            case 0:
            case 1:
            case 2:
                return;
            default:
                return;
        }
    }
}
