// Stands for the internal chip listener of material's CheckableGroup (the lambda holding its
// group, here manager).
package app.holders;

import app.checkables.ChipHolder;
import app.checks.CheckManager;

public final class FragmentHolder implements ChipHolder {
    public final CheckManager manager;

    public FragmentHolder(CheckManager manager) {
        this.manager = manager;
    }
}
