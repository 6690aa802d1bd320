package app.analysis;

import app.core.AppUtils;
import app.log.AppLogger;
import app.sharing.InvalidProfileException;

import java.util.ArrayList;

/**
 * Recomputes the summary of a slice of samples (the chart's visible window). It runs twice: on
 * the executor it builds the summary, from the shared device's profile for a shared selection
 * and from the settings with the given TRIMP method otherwise; it then posts itself to the main
 * thread, where the callback receives the result (null when a shared device has no valid profile).
 */
public final class AnalysisTask implements Runnable {
    public final AnalysisSessionController controller;
    public final DeviceIdentity selection;
    public final ArrayList<HeartRateSample> samples;
    public final int trimpMethod;
    public final ResultCallback callback;
    public SessionSummary result;
    public boolean computed;

    public AnalysisTask(AnalysisSessionController controller, DeviceIdentity selection,
            ArrayList<HeartRateSample> samples, int trimpMethod, ResultCallback callback) {
        this.controller = controller;
        this.selection = selection;
        this.samples = samples;
        this.trimpMethod = trimpMethod;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (computed) {
            callback.onResult(result);
            return;
        }
        if (selection != null && selection.hasDetails) {
            try {
                StyleFunctionSpec profile = controller.remoteRepository.getTrackProfile(selection.manufacturer, selection.model);
                if (profile != null) {
                    result = AppUtils.buildPlot(samples, profile);
                }
            } catch (InvalidProfileException ex) {
                AppLogger.warn("AnalysisSessionController", "remote profile invalid for " + selection.model + ": " + ex.getMessage());
            }
        } else {
            result = AppUtils.buildPlotFromList(samples, controller.settings, trimpMethod);
        }
        computed = true;
        controller.mainHandler.post(this);
    }
}
