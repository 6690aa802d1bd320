// coreA-stub
// Stand-in for Media3 Transformer asset loading, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package track;

public class TrackSessionImpl implements track.TrackSession {
    public TrackSessionImpl(android.content.Context p0, device.DeviceHandle p1, device.TrackConfig p2, java.lang.Object p3, sampling.SampleSink p4, clock.TaskClock p5, java.util.List p6, long p7) {
    }

}
