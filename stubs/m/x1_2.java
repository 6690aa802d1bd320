// r3ui-stub
// Stand-in for androidx.appcompat.widget.ListPopupWindow, whose drop-down selection listener the
// shrinker merged into app.log.LogSelectionListener (kind 1). Only the member that code reads;
// nothing in the app builds that kind.
package m;

public class x1_2 {
    /** The popup's drop-down list (mDropDownList). */
    public l1_2 g;
}
