// Stands for material's internal CheckableGroup (com.google.android.material.internal.CheckableGroup)
// of a ChipGroup: items maps chip ids to chips, select/deselect prepare a change (true when
// something changes), apply makes it on the group. pending stands for selectionRequired.
package app.checks;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.HashMap;

import app.checkables.ChipState;

public final class CheckManager {
    public final ChipGroup group;
    public final HashMap<Integer, ChipState> items = new HashMap<>();
    /** Whether one chip must stay checked. */
    public boolean pending;
    /** The id select or deselect decided on; View.NO_ID clears the selection. */
    private int target = android.view.View.NO_ID;

    public CheckManager(ChipGroup group) {
        this.group = group;
    }

    private static Chip chipOf(Object item) {
        return item instanceof ChipState ? ((ChipState) item).chip : (Chip) item;
    }

    public void clearSelection() {
        group.clearCheck();
    }

    /** Prepares checking item; false when it is checked already. */
    public boolean select(Object item) {
        Chip chip = chipOf(item);
        if (group.getCheckedChipIds().contains(chip.getId()) && chip.isChecked()) {
            return false;
        }
        target = chip.getId();
        return true;
    }

    /** Prepares unchecking item; false when it is not checked or must stay checked. */
    public boolean deselect(Object item, boolean selectionRequired) {
        Chip chip = chipOf(item);
        if (!group.getCheckedChipIds().contains(chip.getId())) {
            return false;
        }
        if (selectionRequired && group.getCheckedChipIds().size() == 1) {
            return false;
        }
        target = android.view.View.NO_ID;
        return true;
    }

    /** Makes the prepared change on the group, which tells its listener. */
    public void apply() {
        if (target == android.view.View.NO_ID) {
            group.clearCheck();
        } else {
            group.check(target);
        }
    }
}
