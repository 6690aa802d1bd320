// Stands for material's MaterialCheckable (a chip as an item of its group's CheckableGroup).
package app.checkables;

import com.google.android.material.chip.Chip;

public final class ChipState {
    public final Chip chip;

    public ChipState(Chip chip) {
        this.chip = chip;
    }
}
