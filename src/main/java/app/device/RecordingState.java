/*
 * Names three recording states, IDLE, RECORDING and PAUSED, carrying no data.
 */
package app.device;

public enum RecordingState {
    IDLE, RECORDING, PAUSED;

    private RecordingState() {
    }
}
