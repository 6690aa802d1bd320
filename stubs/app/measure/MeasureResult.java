// r2core-stub
// Stand-in for androidx.constraintlayout.core widgets.analyzer.BasicMeasure.Measure, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.measure;

import app.constraints.DimensionBehavior;

public class MeasureResult {
    public DimensionBehavior widthBehavior;
    public DimensionBehavior heightBehavior;
    public int wrapWidth;
    public int wrapHeight;
    public int measuredWidth;
    public int measuredHeight;
    public int baseline;
    public boolean hasBaseline;
    public boolean changed;
    public int pass;
}
