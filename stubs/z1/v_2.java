// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package z1;

public interface v_2 {
    int a = 0;

    /** Util.msToUs: milliseconds to microseconds, keeping C.TIME_UNSET and end-of-source markers. */
    static long t(long timeMs) {
        return timeMs == Long.MIN_VALUE || timeMs == -9223372036854775807L ? timeMs : timeMs * 1000L;
    }
}
