package app.dispatch;

import android.graphics.Rect;

/**
 * Image bytes with their width and height and two further values; rejects data shorter than
 * width times height.
 */
public final class GrayImage {

  /**
   * cropRect and inverted are not set here, so they start as null and false.
   */
  public Rect cropRect;
  public final BitSource bits;
  public boolean inverted;
  public final int left;
  public final int top;

  public GrayImage(byte[] data, int width, int height, int left, int top) {
    this.bits = new BitSource(data, width, height);
    this.left = left;
    this.top = top;
    // Only a too-short buffer is rejected and longer data is accepted. For example, 640x480 needs
    // at least 307200 bytes. The check runs after bits is built.
    if (width * height > data.length) {
      throw new IllegalArgumentException(
          "Image data does not match the resolution. "
              + width
              + "x"
              + height
              + " > "
              + data.length);
    }
  }
}
