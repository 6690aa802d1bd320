// coreA-stub
// Stand-in for ZXing's WriterException, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package barcode;

public class WriterException extends Exception {
    public WriterException(String message) {
        super(message);
    }
}
