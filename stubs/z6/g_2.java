// Stands for ZXing's Reader (com.google.zxing.Reader).
package z6;

public interface g_2 extends com.google.zxing.Reader {
}
