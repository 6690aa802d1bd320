// coreA-stub
// Stand-in for ZXing's QR code Version.ECB, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package c7;

public class a_2 {
    public int a;
    public int b;
}
