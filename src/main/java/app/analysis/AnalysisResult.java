/*
 * Immutable bundle for one loaded analysis: the device filter, date range, samples, tags, summary
 * figures, counts and a label. ReloadTask builds it and ReloadResultTask passes it to the
 * activity.
 */
package app.analysis;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class AnalysisResult {
    public final String label;

    public final DeviceIdentity filter;
    public final LocalDate startDate;
    public final LocalDate endDate;
    public final List samples;
    public final HeartRateSample summary;
    public final Set tags;
    public final SessionSummary stats;
    public final int[] counts;
    public final int count;
    /**
     * When false, ReloadResultTask copies startDate and endDate back into the controller's date
     * range.
     */
    public final boolean complete;

    public AnalysisResult(DeviceIdentity f, LocalDate s, LocalDate e, List samples, HeartRateSample summary,
            Set tags, SessionSummary stats, int[] counts, int count, boolean complete, String label) {
        this.filter = f;
        this.startDate = s;
        this.endDate = e;
        // Null samples or tags become the shared empty collections, so readers can iterate without
        // null checks. Those empty collections cannot be modified.
        this.samples = samples != null ? samples : Collections.EMPTY_LIST;
        this.summary = summary;
        this.tags = tags != null ? tags : Collections.EMPTY_SET;
        this.stats = stats;
        this.counts = counts;
        this.count = count;
        this.complete = complete;
        this.label = label;
    }
}
