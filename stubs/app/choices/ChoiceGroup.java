// Stands for material's ChipGroup (com.google.android.material.chip.ChipGroup) as the setup
// wizard uses it; checkManager stands for the group's internal CheckableGroup and works through
// the ChipGroup's public check/clearCheck.
package app.choices;

import android.content.Context;
import android.view.View;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import app.checkables.ChipState;
import app.checks.CheckManager;

public class ChoiceGroup extends ChipGroup {
    public final CheckManager checkManager = new CheckManager(this);

    public ChoiceGroup(Context context) {
        super(context);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof Chip) {
            if (child.getId() == View.NO_ID) {
                child.setId(View.generateViewId());
            }
            checkManager.items.put(child.getId(), new ChipState((Chip) child));
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        checkManager.items.remove(child.getId());
    }
}
