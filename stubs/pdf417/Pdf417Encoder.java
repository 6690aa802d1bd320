// coreA-stub
// Stand-in for ZXing's PDF417 writer, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package pdf417;

public class Pdf417Encoder implements barcode.BarcodeWriter {
}
