// Stands for ZXing's ResultPointCallback (com.google.zxing.ResultPointCallback); a = foundPossibleResultPoint.
package z6;

public interface p_2 extends com.google.zxing.ResultPointCallback {
    void a(o_2 point);

    @Override
    default void foundPossibleResultPoint(com.google.zxing.ResultPoint point) {
        a(new o_2(point.getX(), point.getY()));
    }
}
