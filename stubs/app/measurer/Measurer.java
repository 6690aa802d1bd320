// r2core-stub
// Stand-in for androidx.constraintlayout.core widgets.analyzer.BasicMeasure.Measurer, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.measurer;

import app.constraints.ConstraintWidget;
import app.measure.MeasureResult;

public interface Measurer {
    void measure(ConstraintWidget widget, MeasureResult result);
}
