// Stands for ZXing's InvertedLuminanceSource (com.google.zxing.InvertedLuminanceSource, final, so
// wrapped): the image with every luminance inverted.
package z6;

public final class f_2 extends j_2 {
    public final com.google.zxing.InvertedLuminanceSource inverted;

    public f_2(com.google.zxing.LuminanceSource delegate) {
        super(delegate.getWidth(), delegate.getHeight());
        this.inverted = new com.google.zxing.InvertedLuminanceSource(delegate);
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        return inverted.getRow(y, row);
    }

    @Override
    public byte[] getMatrix() {
        return inverted.getMatrix();
    }
}
