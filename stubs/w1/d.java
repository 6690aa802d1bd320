// coreA-stub
// Stand-in for Media3 text attributes, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package w1;

public interface d {
    static java.lang.String a(android.media.AudioAttributes.Builder p0, int p1) {
        throw new UnsupportedOperationException();
    }

}
