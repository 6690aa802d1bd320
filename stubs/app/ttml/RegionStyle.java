package app.ttml;

/** Stands for Media3's TTML region: position, size and text size of the cues in it. */
public final class RegionStyle {
    public float line;
    public int lineType;
    public int lineAnchor;
    public float position;
    public float width;
    public float height;
    public float textSize;
    public int textSizeType;
    public int verticalType;
}
