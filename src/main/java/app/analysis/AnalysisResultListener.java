package app.analysis;

import org.cydarel.paiesque.analysis.AnalysisActivity;

/**
 * Receives the summary of the chart's visible window. An imported track shows it with the
 * window's duration; a stored session shows it in the TRIMP slot. Dropped while the activity is
 * not ready.
 */
public final class AnalysisResultListener implements ResultCallback {
    public final AnalysisActivity activity;
    public final AnalysisResult track;
    public final long durationSec;

    public AnalysisResultListener(AnalysisActivity activity, AnalysisResult track, long durationSec) {
        this.activity = activity;
        this.track = track;
        this.durationSec = durationSec;
    }

    @Override
    public void onResult(SessionSummary summary) {
        if (!activity.isReady) return;
        if (track.complete) {
            activity.chartController.bindSummary(durationSec, summary);
        } else {
            activity.chartController.bindTrimpSummary(summary);
        }
    }
}
