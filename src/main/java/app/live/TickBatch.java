package app.live;

import java.util.ArrayList;

import app.analysis.HeartRateSample;
import app.analysis.SessionSummary;

/**
 * One live update for the analysis screen: the samples new since the last tick, the summary of
 * the whole live session so far, and whether the screen must start over (first batch or seed).
 */
public final class TickBatch {
    public final ArrayList<HeartRateSample> samples;
    public final SessionSummary summary;
    public final boolean reset;

    public TickBatch(ArrayList<HeartRateSample> samples, SessionSummary summary, boolean reset) {
        this.samples = samples;
        this.summary = summary;
        this.reset = reset;
    }
}
