// coreA-stub
// Stand-in for the Media3 muxer exception (Muxer.MuxerException), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package r3;

public class b_2 extends Exception {
    public b_2(String message, Throwable cause) {
        super(message, cause);
    }
}
