/*
 * Maps the checked radio button of the PAI method group to a method name and hands it to the
 * activity, unless a shared flag says to skip this one change.
 */
package app.listeners;

import android.widget.RadioGroup;

import app.log.AppLogger;

import org.cydarel.paiesque.R;
import org.cydarel.paiesque.settings.PAISettingsActivity;

/**
 * Switches the PAI method when another method radio button is checked.
 */
public final class PAIRadioListener implements RadioGroup.OnCheckedChangeListener {
    public final PAISettingsActivity activity;
    /**
     * A one-element array held by reference, so the code that passed it in can set the flag that
     * makes the next callback return early.
     */
    public final boolean[] ignoreNext;

    public PAIRadioListener(PAISettingsActivity activity, boolean[] ignoreNext) {
        this.activity = activity;
        this.ignoreNext = ignoreNext;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // The flag is cleared as it is consumed, so each time it is set exactly one change is
        // skipped.
        if (ignoreNext[0]) {
            ignoreNext[0] = false;
            return;
        }

        try {
            String newMethod;
            if (checkedId == R.id.banisterRadio) {
                newMethod = "banister";
            } else if (checkedId == R.id.itrimpRadio) {
                newMethod = "itrimp";
            } else {
                // Any id other than the Banister and iTRIMP radios, including -1 when the group's
                // check is cleared, selects lttrimp.
                newMethod = "lttrimp";
            }

            activity.selectMethod(newMethod);
        } catch (Exception e) {
            AppLogger.error("PAISettingsActivity", "Error in method change listener", e);
        }
    }
}
