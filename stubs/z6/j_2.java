// Stands for ZXing's LuminanceSource (com.google.zxing.LuminanceSource).
package z6;

public abstract class j_2 extends com.google.zxing.LuminanceSource {
    protected j_2(int width, int height) {
        super(width, height);
    }
}
