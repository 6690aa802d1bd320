// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package s3;

public class j0_2 implements r3.c_2 {
    public static k6.n0_2 o;

    public static k6.n0_2 n;

    public j0_2(android.media.MediaMuxer p0) {
    }

}
