// coreA-stub
// Stand-in for Media3 Transformer asset loading, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package track;

public interface TrackSessionFactory {
    Object construct();

    track.TrackSession createTrackSession(android.content.Context context, device.DeviceHandle deviceHandle, device.TrackConfig trackConfig, Object dispatchHolder, sampling.SampleSink sampleSink, clock.TaskClock taskClock, java.util.List activityFlags, long timestamp);

    void logDiagnostic();

    void logResult(int resultCode, Object data);

    CharSequence provideSummary(androidx.preference.Preference preference);

}
