package grid;

/** Stands for zxing's PerspectiveTransform: the 3x3 projective matrix, read by TrainingUtils.transformBitmap. */
public final class GridTransform {
    public float a11, a12, a13, a21, a22, a23, a31, a32, a33;
}
