// coreA-stub
// Stand-in for ZXing's Aztec writer, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package aztec;

public class AztecEncoder implements barcode.BarcodeWriter {
}
