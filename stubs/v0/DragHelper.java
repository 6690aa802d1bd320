// Stands for androidx.customview's ViewDragHelper as a sheet's settle step calls it.
package v0;

import androidx.customview.widget.ViewDragHelper;

public final class DragHelper {
    public final ViewDragHelper helper;

    public DragHelper(ViewDragHelper helper) {
        this.helper = helper;
    }

    /** True while the captured view is still moving towards its target. */
    public boolean continueSettling() {
        return helper.continueSettling(true);
    }
}
