package app.device;

/**
 * The recording screen as the BLE manager sees it: it is told each heart rate with the address of
 * the sensor that sent it.
 */
public interface RecordingListener {
    void onHeartRate(int bpm, String address);
}
