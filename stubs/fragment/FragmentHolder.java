// coreA-stub
// Stand-in for ZXing's UPC-A writer, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package fragment;

public class FragmentHolder implements barcode.BarcodeWriter {
    public FragmentHolder(int p0) {
    }

}
