/*
 * Fills a TrimpSummaryCard and a SessionChartView from session results. bindSummary shows
 * duration, heart rate, distance, speed and ascent, with N/A for TRIMP and zones. bindTrimpSummary
 * also shows TRIMP and zone times, and takes its duration from the zone seconds. Both cache the
 * latest figures in fields and reset the card when summary is null. updateChart passes samples and
 * three heart rate bounds to the chart.
 */
package app.analysis;

import android.view.View;

import java.util.List;
import java.util.Locale;

import app.core.SettingsStore;
import app.log.AppLogger;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.analysis.SessionChartView;
import org.cydarel.paiesque.analysis.TrimpSummaryCard;

/**
 * Binds the TRIMP summary card and the heart rate chart.
 * Handles updating the summary view with session summary data and chart updates with sample bounds.
 */
public final class TrimpSummaryBinder {
    public final AnalysisActivity activity;
    public final SessionChartView chartView;
    public final TrimpSummaryCard summaryCard;
    public final SettingsStore sessionData;
    /**
     * Copied from the last non-null summary, and left unchanged when a null summary resets the
     * card.
     */
    public double avgHr;
    public int maxHr;
    public float distanceKm;
    public float avgSpeed;
    public float ascentM;

    public TrimpSummaryBinder(AnalysisActivity activity, View chartView, View summaryCardView, SettingsStore sessionData) {
        this.activity = activity;
        this.chartView = (SessionChartView) chartView;
        this.summaryCard = (TrimpSummaryCard) summaryCardView;
        this.sessionData = sessionData;
    }

    public final void bindSummary(long durationSec, SessionSummary summary) {
        TrimpSummaryCard card = this.summaryCard;
        if (summary == null) {
            card.resetToPlaceholders();
            return;
        }

        this.avgHr = summary.avgHeartRate;
        this.maxHr = summary.maxHeartRate;
        this.distanceKm = summary.distanceKm;
        this.avgSpeed = summary.avgSpeedKmh;
        this.ascentM = summary.ascentMeters;

        // Seconds are split into minutes and a remainder, so 125 gives 2 min 5 s.
        long durationMin = durationSec / 60L;
        long durationSecRem = durationSec % 60L;

        card.totalTrimpText.setText("TRIMP: N/A");
        card.durationText.setText(durationMin + " min " + durationSecRem + " s");
        card.lowZoneText.setText("Low: N/A");
        card.modZoneText.setText("Mod: N/A");
        card.highZoneText.setText("High: N/A");

        card.avgHeartRateText.setText(String.format(Locale.US, "Avg HR: %.0f bpm", avgHr));
        card.maxHeartRateText.setText("Max HR: " + maxHr + " bpm");
        card.distanceText.setText(String.format(Locale.US, "Distance: %.2f km", distanceKm));
        card.avgSpeedText.setText(String.format(Locale.US, "Avg speed: %.1f km/h", avgSpeed));
        card.ascentText.setText(String.format(Locale.US, "Ascent: %.0f m", ascentM));
    }

    public final void updateChart(List samples, long startMillis, long endMillis, int[] bounds) {
        // bounds needs at least three entries even when there are no samples, because it is read
        // first.
        int boundLow = bounds[0];
        int boundMid = bounds[1];
        int boundHigh = bounds[2];

        // Null or empty samples clear the chart with zero bounds and leave the heart rate limits
        // as they were.
        if (samples == null || samples.isEmpty()) {
            this.chartView.setData(null, 0L, 0L);
            AppLogger.verbose("AnalysisChartController", "Chart cleared (no samples)");
        } else {
            this.chartView.setData(samples, startMillis, endMillis);
            SessionChartView chart = this.chartView;
            // The bounds are set before resetPaths and invalidate so that the redraw uses
            // them.
            chart.lowHrLimit = boundLow;
            chart.midHrLimit = boundMid;
            chart.highHrLimit = boundHigh;
            chart.resetPaths();
            chart.invalidate();
            chart.invalidate();
            AppLogger.verbose("AnalysisChartController", "Chart updated with " + samples.size() + " samples");
        }
    }

    public final void bindTrimpSummary(SessionSummary summary) {
        TrimpSummaryCard card = this.summaryCard;
        if (summary == null) {
            card.resetToPlaceholders();
            return;
        }

        this.avgHr = summary.avgHeartRate;
        this.maxHr = summary.maxHeartRate;
        this.distanceKm = summary.distanceKm;
        this.avgSpeed = summary.avgSpeedKmh;
        this.ascentM = summary.ascentMeters;

        double trimp = summary.trimp;
        double low = summary.lowZoneSeconds;
        double mod = summary.modZoneSeconds;
        double high = summary.highZoneSeconds;
        String methodName = summary.trimpMethod;

        String trimpLabel = "TRIMP";
        // A null or empty method name leaves the label as TRIMP; otherwise it reads TRIMP followed
        // by the name.
        if (methodName != null) {
            card.getClass();
            if (!methodName.isEmpty()) {
                trimpLabel = "TRIMP ".concat(methodName);
            }
        }

        // NaN marks a missing TRIMP value and shows a placeholder. Otherwise one decimal is shown,
        // so 85.26 gives 85.3 TRIMP.
        card.totalTrimpText.setText(Double.isNaN(trimp)
                ? "— " + trimpLabel + " (needs a lab profile)"
                : String.format(Locale.US, "%.1f %s", trimp, trimpLabel));

        // Duration here is the sum of the zone seconds, not the session's length. The long casts
        // cut off fractions of a second.
        double totalDuration = low + mod + high;

        card.durationText.setText((long) (totalDuration / 60.0) + " min " + (long) (totalDuration % 60.0) + " s");
        long lowSec = (long) (low % 60.0);
        long modMin = (long) (mod / 60.0);
        long lowMin = (long) (low / 60.0);
        long modSec = (long) (mod % 60.0);
        long highMin = (long) (high / 60.0);
        long highSec = (long) (high % 60.0);

        double percentFactor = 100.0;
        // With low 600, mod 300 and high 100, the total is 1000 s (16 min 40 s) and the factor is
        // 0.1, giving 60%, 30% and 10%. A zero total makes the factor 0, so every percentage reads
        // 0 rather than dividing by zero.
        if (totalDuration > 0.0) {
            percentFactor = 100.0 / totalDuration;
        } else {
            percentFactor = 0.0;
        }

        card.lowZoneText.setText(String.format(Locale.US, "Low: %d min %d s (%.0f%%)", lowMin, lowSec, low * percentFactor));
        card.modZoneText.setText(String.format(Locale.US, "Mod: %d min %d s (%.0f%%)", modMin, modSec, mod * percentFactor));
        card.highZoneText.setText(String.format(Locale.US, "High: %d min %d s (%.0f%%)", highMin, highSec, high * percentFactor));

        card.avgHeartRateText.setText(String.format(Locale.US, "Avg HR: %.0f bpm", avgHr));
        card.maxHeartRateText.setText("Max HR: " + maxHr + " bpm");
        card.distanceText.setText(String.format(Locale.US, "Distance: %.2f km", distanceKm));
        card.avgSpeedText.setText(String.format(Locale.US, "Avg speed: %.1f km/h", avgSpeed));
        card.ascentText.setText(String.format(Locale.US, "Ascent: %.0f m", ascentM));
    }
}
