/*
 * Shows an image that can be zoomed and panned through matrices. baseMatrix fits the drawable into
 * the view, and suppMatrix holds the user's zoom and pan on top of it. drawMatrix is their product
 * and is handed to the ImageView. Gesture detectors pass touches to listener classes that receive
 * this view. centerAndClamp rebuilds drawMatrix and centres or clamps the image against the view's
 * edges. A new drawable resets the zoom, and a size change refits the image.
 */
package app.heartrate.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import app.analysis.ChartScaleListener;
import app.analysis.GestureHandler;

public final class ZoomableImageView extends AppCompatImageView {

    public final Matrix baseMatrix = new Matrix();
    public final Matrix suppMatrix = new Matrix();
    public final Matrix drawMatrix = new Matrix();
    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;
    public Runnable singleTapListener;

    public ZoomableImageView(Context context) {
        super(context);

        // The MATRIX scale type makes the view use setImageMatrix instead of its own fitting.
        setScaleType(ImageView.ScaleType.MATRIX);

        this.scaleDetector = new ScaleGestureDetector(context, new ChartScaleListener(this, 1));
        this.gestureDetector = new GestureDetector(context, new GestureHandler(1, this));
    }

    public void setOnSingleTap(Runnable listener) {
        this.singleTapListener = listener;
    }

    public final void fitImageToView() {
        // setImageDrawable can be called from the superclass constructor, before field
        // initialisers run. That is why both that method and this one check for null.
        if (this.baseMatrix == null) return;
        Drawable d = getDrawable();
        // Before layout the size is zero, so fitting waits for onSizeChanged.
        if (d == null || getWidth() == 0 || getHeight() == 0) return;

        RectF imageRect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF viewRect = new RectF(0, 0, getWidth(), getHeight());

        // CENTER scales evenly to fit inside the view and centres the image. For example, an
        // 800x400 image in a 400x400 view gets scale 0.5 and a 100-pixel top offset.
        baseMatrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);
        centerAndClamp();
    }

    public final void centerAndClamp() {
        Drawable d = getDrawable();
        if (d == null) return;

        // getCurrentScale reads only suppMatrix, so 1.0 means the plain fitted size. Any value
        // below that drops all of the user's zoom and pan.
        float curScale = getCurrentScale();
        if (curScale < 1.0f) {
            // Reset supplemental matrix but keep base matrix
            suppMatrix.reset();
        }

        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);

        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.mapRect(rect);

        float deltaX = 0, deltaY = 0;

        // On each axis, content no larger than the view is centred. Larger content is shifted only
        // to close a gap at one edge. For example, a 600-wide image with its left edge at 50 in a
        // 400-wide view moves by -50.
        if (rect.width() <= getWidth()) {
            deltaX = (getWidth() - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            deltaX = -rect.left;
        } else if (rect.right < getWidth()) {
            deltaX = getWidth() - rect.right;
        }

        if (rect.height() <= getHeight()) {
            deltaY = (getHeight() - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            deltaY = -rect.top;
        } else if (rect.bottom < getHeight()) {
            deltaY = getHeight() - rect.bottom;
        }

        // The correction is stored in suppMatrix so later gestures start from the clamped
        // position. It is also applied to drawMatrix so the displayed matrix matches.
        suppMatrix.postTranslate(deltaX, deltaY);
        drawMatrix.postTranslate(deltaX, deltaY);
        setImageMatrix(drawMatrix);
    }

    /**
     * Reads only the x scale, which equals the zoom as long as suppMatrix holds uniform scaling
     * and translation.
     */
    public final float getCurrentScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refit the image whenever the view size changes
        fitImageToView();
    }

    /**
     * Clears any earlier zoom so each new image starts at its fitted size.
     */
    @Override public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (suppMatrix == null) return;
        suppMatrix.reset();
        fitImageToView();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and returning true keeps the whole gesture coming to
        // this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        if (getParent() != null) {
            // While zoomed past 1.01, the parent is asked not to intercept touches, so drags pan
            // the image; at or below that, the parent may take them.
            getParent().requestDisallowInterceptTouchEvent(getCurrentScale() > 1.01f);
        }
        return true;
    }
}
