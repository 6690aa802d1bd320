// coreA-stub
// Stand-in for ZXing's Data Matrix writer, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package linear;

public class DataMatrixEncoder implements barcode.BarcodeWriter {
    public DataMatrixEncoder(int kind) {
    }
}
