// r2core-stub
// Stand-in for androidx.constraintlayout.core widgets.ConstraintWidgetContainer, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.constraints;

import java.util.ArrayList;

public class ConstraintContainer extends ConstraintWidget {
    public static class LayoutState {
        public boolean dirty;
    }

    public final ArrayList children = new ArrayList();
    public final LayoutState layoutState = new LayoutState();
    public int minWidth;
    public int minHeight;
    public int optimizer;

    public void updateLayout() {
        layoutState.dirty = true;
    }
}
