package mediautil;

/** Stands for Media3 Util's microsecond/millisecond conversions. */
public final class TimeUnits {
    public static long usToMs(long us) {
        return us / 1000L;
    }

    public static long msToUs(long ms) {
        return ms * 1000L;
    }
}
