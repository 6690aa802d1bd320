/*
 * Receives samples, heart-rate readings with an address, and recording or pause state changes.
 */
package app.device;

import app.analysis.HeartRateSample;

public interface SampleListener {

    void onSample(HeartRateSample sample);

    void onHeartRate(int bpm, String address);

    void onStateChanged(boolean recording, boolean paused);
}
