package app.cue;

import android.graphics.Bitmap;

/** Stands for Media3's text Cue (text or bitmap with its position). */
public final class Caption {
    public final CharSequence text;
    public final Bitmap bitmap;
    public final float line;
    public final int lineType;
    public final int lineAnchor;
    public final float position;
    public final int positionAnchor;
    public final int textSizeType;
    public final float textSize;
    public final float size;
    public final float bitmapHeight;
    public final int windowColor;
    public final int verticalType;
    public final float shearDegrees;

    /**
     * This stub drops both alignments and checks nothing, whereas Media3's Cue keeps them and
     * requires exactly one of text and bitmap.
     */
    public Caption(CharSequence text, Object textAlignment, Object multiRowAlignment, Bitmap bitmap, float line,
                   int lineType, int lineAnchor, float position, int positionAnchor, int textSizeType,
                   float textSize, float size, float bitmapHeight, int windowColor, int verticalType,
                   float shearDegrees) {
        this.text = text;
        this.bitmap = bitmap;
        this.line = line;
        this.lineType = lineType;
        this.lineAnchor = lineAnchor;
        this.position = position;
        this.positionAnchor = positionAnchor;
        this.textSizeType = textSizeType;
        this.textSize = textSize;
        this.size = size;
        this.bitmapHeight = bitmapHeight;
        this.windowColor = windowColor;
        this.verticalType = verticalType;
        this.shearDegrees = shearDegrees;
    }
}
