/*
 * Copies the newest sample that has a position fix into a plain value object. lastValid scans from
 * the end of the list and takes the first sample whose latitude and longitude are both non-zero.
 * It replaces a NaN altitude with 0 and takes hrv from rmssd. With a null or empty list, or no
 * such sample, it returns an all-zero object rather than null.
 */
package app.device;

import app.analysis.HeartRateSample;

import java.util.List;

public final class LastSample {
    public double latitude, longitude, altitude, speed, distanceKm;
    public long timestamp;
    public int heartRate, hrv;

    public static LastSample lastValid(List<HeartRateSample> samples) {
        if (samples == null || samples.isEmpty()) {
            return new LastSample();
        }
        for (int i = samples.size() - 1; i >= 0; i--) {
            HeartRateSample s = samples.get(i);
            double lat = s.latitude;
            double alt = s.altitude;
            if (lat != 0 && s.longitude != 0) {
                LastSample ls = new LastSample();
                ls.latitude = lat;
                ls.longitude = s.longitude;
                ls.altitude = Double.isNaN(alt) ? 0 : alt;
                ls.speed = s.speed;
                ls.distanceKm = s.distanceKm;
                ls.timestamp = s.timestamp;
                ls.heartRate = s.heartRate;
                ls.hrv = s.rmssd;
                return ls;
            }
        }
        return new LastSample();
    }
}
