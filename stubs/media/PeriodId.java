// coreA-stub
// Stand-in for Media3 media-source events, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package media;

public class PeriodId {
    public long sequenceNumber;

    public static Object periodUid;

    public media.PeriodId withPeriodUid(android.util.Pair p0) {
        throw new UnsupportedOperationException();
    }

}
