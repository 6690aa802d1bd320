// r2core-stub
// Stand-in for androidx.constraintlayout.core widgets.ConstraintWidget, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.constraints;

public class ConstraintWidget {
    public DimensionBehavior[] behaviors = {DimensionBehavior.FIXED, DimensionBehavior.FIXED};
    public int[] matchModes = new int[2];
    public float dimensionRatio;
    public boolean baselineValid;
    public int width;
    public int height;
    public int baseline;
    public int wrapWidth;
    public int wrapHeight;

    public int getWrapWidth() {
        return wrapWidth;
    }

    public int getWrapHeight() {
        return wrapHeight;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setBaseline(int baseline) {
        this.baseline = baseline;
    }
}
