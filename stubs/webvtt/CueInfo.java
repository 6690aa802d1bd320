// coreA-stub
// Stand-in for the Media3 WebVTT parser, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package webvtt;

public interface CueInfo {
    long startTimeUs = 0L;

    long endTimeUs = 0L;

}
