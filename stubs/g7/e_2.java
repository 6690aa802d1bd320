// Stands for ZXing's HybridBinarizer (com.google.zxing.common.HybridBinarizer, final, so this hands
// every call on to one).
package g7;

public final class e_2 extends com.google.zxing.Binarizer {
    public final com.google.zxing.common.HybridBinarizer binarizer;

    public e_2(com.google.zxing.LuminanceSource source) {
        super(source);
        this.binarizer = new com.google.zxing.common.HybridBinarizer(source);
    }

    @Override
    public com.google.zxing.common.BitArray getBlackRow(int y, com.google.zxing.common.BitArray row) throws com.google.zxing.NotFoundException {
        return binarizer.getBlackRow(y, row);
    }

    @Override
    public com.google.zxing.common.BitMatrix getBlackMatrix() throws com.google.zxing.NotFoundException {
        return binarizer.getBlackMatrix();
    }

    @Override
    public com.google.zxing.Binarizer createBinarizer(com.google.zxing.LuminanceSource source) {
        return new e_2(source);
    }
}
