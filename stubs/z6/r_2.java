// coreA-stub
// Stand-in for ZXing's WriterException (com.google.zxing.WriterException), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package z6;

public class r_2 extends Exception {
    public r_2() {
        super();
    }

    public r_2(Throwable cause) {
        super(cause);
    }

    public r_2(String message) {
        super(message);
    }

}
