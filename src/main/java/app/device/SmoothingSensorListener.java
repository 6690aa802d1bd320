/*
 * Takes the first value of each sensor event, smooths it, and stores the result in the recording
 * service's pressureHpa field. Accuracy changes are ignored.
 */
package app.device;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import org.cydarel.paiesque.recording.RecordingService;

public final class SmoothingSensorListener implements SensorEventListener {
    public final RecordingService service;

    public SmoothingSensorListener(RecordingService recordingService) {
        this.service = recordingService;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent sensorEvent) {
        float reading = sensorEvent.values[0];
        RecordingService recordingService = this.service;
        // The first reading seeds the value; later ones are smoothed exponentially.
        if (!recordingService.hasPressureReading) {
            recordingService.pressureHpa = reading;
            recordingService.hasPressureReading = true;
        } else {
            // An exponential moving average with weight 0.2 on the new reading. For example, a
            // stored 1000 and a reading of 1010 give 1010 × 0.2 + 1000 × 0.8 = 1002.
            recordingService.pressureHpa = (reading * 0.2f) + (recordingService.pressureHpa * 0.8f);
        }
    }
}
