/*
 * Draws a text label on a shape whose edge carries an arrow, keeping the body inside a display
 * frame while the arrow stays aimed at the original spot. draw scales about a pivot, shifts the
 * canvas by the frame offset, lets the parent draw the shape and then draws the text centred on
 * the bounds. onBoundsChange rebuilds the shape model with an arrow edge whose position uses the
 * same frame offset, in the opposite direction. The intrinsic size comes from the text's size and
 * width, the padding and the minimums.
 */
package chip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import font.FontCallback;
import listener.LayoutChangeListener;
import shape.ArrowEdge;
import shape.OffsetEdge;
import shape.ShapeModelBuilder;
import shape.StyledShapeDrawable;
import style.TextStyle;
import text.TextHelper;
import text.TextHelperDelegate;

public final class TextChipDrawable extends StyledShapeDrawable implements TextHelperDelegate {
    /**
     * Added on both sides of the text in getIntrinsicWidth; the height does not use it.
     */
    public int padding;
    public int minWidth;
    public int minHeight;
    public int layoutMargin;
    public int arrowSize;
    public int screenOffsetX;
    public CharSequence text;
    public final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    public final TextHelper textHelper = new TextHelper(this);
    public final LayoutChangeListener layoutListener = new LayoutChangeListener(1, this);
    /**
     * Compared against the bounds in getArrowOffset; the arrow edge is only rebuilt when the
     * bounds change, so the frame should be set before that happens.
     */
    public final Rect displayFrame = new Rect();
    public float scaleX = 1.0F;
    public float scaleY = 1.0F;
    /**
     * Fraction of the bounds height used as the scale pivot: 0.5 scales about the centre, 0 about
     * the top edge.
     */
    public float pivotYFraction = 0.5F;
    /**
     * Applied only when a text appearance is set, since the alpha is written inside that branch of
     * draw.
     */
    public float labelOpacity = 1.0F;
    public final Context context;

    public TextChipDrawable(Context context, int defStyleRes) {
        super(context, null, 0, defStyleRes);
        this.context = context;
        TextPaint textPaint = textHelper.textPaint;
        textPaint.density = context.getResources().getDisplayMetrics().density;
        // Centre alignment lets drawText use bounds.centerX() as the middle of the label.
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public final void draw(Canvas canvas) {
        canvas.save();
        float offsetX = getArrowOffset();
        // Shift up by the part of the rotated arrow that sticks out below the bounds
        float offsetY = (float) -(Math.sqrt(2.0) * arrowSize - arrowSize);
        float pivotX = getBounds().left + getBounds().width() * 0.5F;
        float pivotY = getBounds().top + getBounds().height() * pivotYFraction;
        // The scale comes before the translate, so the offsets are applied in scaled units.
        canvas.scale(scaleX, scaleY, pivotX, pivotY);
        canvas.translate(offsetX, offsetY);
        super.draw(canvas);
        if (this.text != null) {
            Rect bounds = getBounds();
            float centerY = bounds.centerY();
            textHelper.textPaint.getFontMetrics(fontMetrics);
            // Centres the glyph box on the bounds: centerY 50, ascent -20 and descent 5 give 50 -
            // (-15 / 2) = 57.5, cut to 57.
            int baseline = (int) (centerY - (fontMetrics.descent + fontMetrics.ascent) / 2.0F);
            TextPaint textPaint = textHelper.textPaint;
            if (textHelper.textAppearance != null) {
                textPaint.drawableState = getState();
                TextStyle textAppearance = textHelper.textAppearance;
                FontCallback fontCallback = textHelper.fontCallback;
                textAppearance.applyTo(context, textPaint, fontCallback);
                // Set after applyTo, so labelOpacity wins over any alpha the appearance applied.
                textPaint.setAlpha((int) (labelOpacity * 255.0F));
            }
            CharSequence text = this.text;
            canvas.drawText(text, 0, text.length(), bounds.centerX(), baseline, textPaint);
        }
        canvas.restore();
    }

    @Override
    public final int getIntrinsicHeight() {
        // The height ignores padding: it is the larger of the text size and minHeight.
        return (int) Math.max(textHelper.textPaint.getTextSize(), minHeight);
    }

    @Override
    public final int getIntrinsicWidth() {
        float paddingWidth = padding * 2;
        CharSequence text = this.text;
        // Padding 8, text width 40 and minWidth 32 give max(16 + 40, 32) = 56.
        return (int) Math.max(paddingWidth + (text == null ? 0.0F : textHelper.getTextWidth(text.toString())), minWidth);
    }

    @Override
    public final void onBoundsChange(Rect rect) {
        super.onBoundsChange(rect);
        // The arrow position depends on the bounds, so the shape model is rebuilt on every bounds
        // change.
        ShapeModelBuilder builder = drawableState.shapeModel.toBuilder();
        builder.arrowEdge = createArrowEdge();
        setShapeAppearanceModel(builder.build());
    }

    // Horizontal shift that keeps the drawable inside the display frame
    public final float getArrowOffset() {
        Rect rect = displayFrame;
        int offset;
        // Right overflow is tested first and wins when both edges overflow. Frame right 1000,
        // bounds right 990, screenOffsetX 0 and margin 16 give -6, a shift of 6 to the left; frame
        // left 0 and bounds left 5 give 0 - 5 + 16 = 11, a shift to the right.
        if (rect.right - getBounds().right - screenOffsetX - layoutMargin < 0) {
            offset = rect.right - getBounds().right - screenOffsetX - layoutMargin;
        } else {
            if (rect.left - getBounds().left - screenOffsetX + layoutMargin <= 0) {
                return 0.0F;
            }
            offset = rect.left - getBounds().left - screenOffsetX + layoutMargin;
        }
        return offset;
    }

    public final OffsetEdge createArrowEdge() {
        // The arrow moves against the body shift so it stays aimed at the anchor, and it is
        // clamped so its base of sqrt(2) * arrowSize stays within the width. Width 100 and
        // arrowSize 10 give a limit of about 42.9.
        float offset = -getArrowOffset();
        float maxOffset = (float) (getBounds().width() - Math.sqrt(2.0) * arrowSize) / 2.0F;
        float clampedOffset = Math.min(Math.max(offset, -maxOffset), maxOffset);
        return new OffsetEdge(new ArrowEdge(arrowSize), clampedOffset);
    }
}
