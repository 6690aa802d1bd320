/*
 * Keeps at most two boxes of a row ticked, tracking their state in a shared boolean array indexed
 * like the boxes.
 */
package app.analysis;

import android.widget.CheckBox;
import android.widget.CompoundButton;

public final class MaxTwoCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final boolean[] selection;
    public final int index;
    public final CheckBox[] checkBoxes;

    public MaxTwoCheckListener(boolean[] selection, int index, CheckBox[] checkBoxes) {
        this.selection = selection;
        this.index = index;
        this.checkBoxes = checkBoxes;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        selection[index] = isChecked;
        int count = 0;
        for (boolean b : selection) {
            if (b) count++;
        }
        // More than two checked: uncheck the first other checked box.
        if (count > 2) {
            // Only positions 0 to 4 are scanned. For example, with boxes 0 and 3 on, checking box
            // 4 gives a count of 3, so box 0 is cleared.
            for (int i = 0; i < 5; i++) {
                if (selection[i] && i != index) {
                    selection[i] = false;
                    checkBoxes[i].setChecked(false);
                    break;
                }
            }
        }
    }
}
