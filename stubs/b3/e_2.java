// coreA-stub
// Stand-in for ZXing's QR code Version.ECBlocks, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package b3;

public class e_2 {
    public int a;
    public Object d;
}
