// coreA-stub
// Stand-in for the Media3 subtitle parser API, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package subtitles;

public interface OutputOptions {
    // Members app/core/AppUtils.kt calls (kotlin-stub).
    default long getStartTimeUs() {
        throw new UnsupportedOperationException();
    }

    default boolean getOutputAllCues() {
        throw new UnsupportedOperationException();
    }
}
