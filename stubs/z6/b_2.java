// Stands for ZXing's BinaryBitmap (com.google.zxing.BinaryBitmap, final, so held in bitmap).
package z6;

public final class b_2 {
    public final com.google.zxing.BinaryBitmap bitmap;

    public b_2(com.google.zxing.Binarizer binarizer) {
        this.bitmap = new com.google.zxing.BinaryBitmap(binarizer);
    }
}
