// coreA-stub
// Stand-in for ZXing's Writer interface, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package barcode;

public interface BarcodeWriter {
    default matrix.BitMatrix encode(String contents, barcode.BarcodeFormat format, int width, int height) throws barcode.WriterException {
        throw new UnsupportedOperationException();
    }
}
