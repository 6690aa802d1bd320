// coreA-stub
// Stand-in for ZXing one-dimensional code writers, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package linear;

public class CodabarEncoder implements barcode.BarcodeWriter {
}
