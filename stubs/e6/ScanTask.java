// Stands for Material's DropdownMenuEndIconDelegate as its popup check reads it.
package e6;

import android.widget.AutoCompleteTextView;

public abstract class ScanTask {
    public AutoCompleteTextView dropdownView;
    public boolean popupShown;

    /** Shows the end icon checked while the popup is open. */
    public abstract void setPopupState(boolean shown);
}
