/*
 * Turns a radio selection into a background save: the checked button's tag is read as an Integer
 * and passed to SharingSaveTask. Variant 0 of this listener uses save variant 2, and any other
 * uses save variant 0.
 */
package org.cydarel.paiesque.settings;

import android.widget.RadioGroup;

/**
 * Saves the value tagged on the checked radio button of a sharing setting.
 */
public final class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {
    public RadioCheckListener(SharingSettingsActivity receiver, int variant) {
        this.variant = variant;
        this.receiver = receiver;
    }

    public final int variant;
    public final SharingSettingsActivity receiver;

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (variant) {
            case 0 -> {
                // Each button in the group must carry an Integer tag, since the cast and unboxing
                // fail otherwise.
                int value = (Integer) group.findViewById(checkedId).getTag();
                SharingSettingsActivity.runInBackground(new SharingSaveTask(receiver, value, 2));
            }
            default -> {
                int value = (Integer) group.findViewById(checkedId).getTag();
                SharingSettingsActivity.runInBackground(new SharingSaveTask(receiver, value, 0));
            }
        }
    }
}
