// coreA-stub
// Stand-in for ZXing's QR code Mode (com.google.zxing.qrcode.decoder.Mode), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package z7;

public enum n_2 {
    NUMERIC, ALPHANUMERIC, BYTE, KANJI;

    public static int a() {
        throw new UnsupportedOperationException();
    }

    public int b(z7.p_2 version) {
        throw new UnsupportedOperationException();
    }
}
