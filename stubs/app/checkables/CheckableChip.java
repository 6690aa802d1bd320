// Stands for material's Chip with the two listener fields its own checked-change handling reads
// (CompoundButtonListener kind 2, the Chip internals the shrinker merged into the app): p is the
// group's internal listener, o the listener the app set. The real Chip does this itself; no app
// code builds kind 2.
package app.checkables;

import android.content.Context;
import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

public class CheckableChip extends Chip {
    public ChipHolder p;
    public CompoundButton.OnCheckedChangeListener o;

    public CheckableChip(Context context) {
        super(context);
    }
}
