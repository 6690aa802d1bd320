// coreA-stub
// Stand-in for ZXing's QR code Version (com.google.zxing.qrcode.decoder.Version), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package z7;

public class p_2 {
    public int a;
    public b3.e_2[] c;
    public int d;

    public static z7.p_2 c(int number) {
        throw new UnsupportedOperationException();
    }
}
