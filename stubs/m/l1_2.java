// r3ui-stub
// Stand-in for androidx.appcompat.widget.DropDownListView, read by the merged ListPopupWindow
// listener in app.log.LogSelectionListener (kind 1). Only the member that code calls.
package m;

public class l1_2 {
    public boolean listSelectionHidden;

    public void setListSelectionHidden(boolean hidden) {
        this.listSelectionHidden = hidden;
    }
}
