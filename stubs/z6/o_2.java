// Stands for ZXing's ResultPoint (com.google.zxing.ResultPoint).
package z6;

public class o_2 extends com.google.zxing.ResultPoint {
    public o_2(float x, float y) {
        super(x, y);
    }
}
