package app.animation;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Property;
import android.widget.ImageView;

/** Property for an image view's matrix (mode 0) or a drawable's top-left position (mode 1). */
public final class ImageTransformProperty extends Property {
  public Object scratch;
  public final int mode;

  public ImageTransformProperty() {
    super(Matrix.class, "imageMatrixProperty");
    this.mode=0;
    // The no-argument constructor selects mode 0, the matrix path.
    this.scratch = new Matrix();
  }

  public ImageTransformProperty(Class type, String name) {
    super(type, name);
    this.mode=1;
    this.scratch = new Rect();
  }

  @Override
  public final Object get(Object o) {
    switch (this.mode) {
      case 0:
      Matrix imageMatrix = ((ImageView) o).getImageMatrix();
      ((Matrix) this.scratch).set(imageMatrix);
      return (Matrix) this.scratch;

      default:
      Rect bounds = (Rect) this.scratch;
      ((Drawable) o).copyBounds(bounds);
      // Only the top-left corner is reported, as a new PointF each call.
      return new PointF((float)bounds.left, (float)bounds.top);
    }
  }

  @Override
  public final void set(Object o, Object value) {
    switch (this.mode) {
      case 0:
      ((ImageView) o).setImageMatrix((Matrix) value);
      return;

      default:
      Drawable drawable = (Drawable) o;
      PointF translation = (PointF) value;
      Rect bounds = (Rect) this.scratch;
      drawable.copyBounds(bounds);
      // offsetTo keeps width and height and moves only the top-left corner, rounded to whole
      // pixels, e.g. x 10.6 becomes 11.
      bounds.offsetTo(Math.round(translation.x), Math.round(translation.y));
      drawable.setBounds(bounds);
      return;
    }
  }
}
