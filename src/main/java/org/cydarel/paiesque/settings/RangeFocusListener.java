/*
 * On focus loss, turns the field and minValue into an int via androidx.emoji2.text.n_2.q and saves
 * it through SharingSaveTask variant 1 on the background runner.
 */
package org.cydarel.paiesque.settings;

import android.view.View;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Saves a numeric sharing setting, at least 10, when its field loses focus.
 */
public final class RangeFocusListener implements View.OnFocusChangeListener {
    public RangeFocusListener(SharingSettingsActivity receiver, TextInputEditText field, int minValue) {
        this.receiver = receiver;
        this.field = field;
        this.minValue = minValue;
    }

    public final SharingSettingsActivity receiver;
    public final TextInputEditText field;
    public final int minValue;

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            int value = androidx.emoji2.text.n_2.q(field, minValue);
            // Whatever that call returns, the saved value is floored at 10, so 7 is stored as 10.
            value = Math.max(10, value);
            SharingSettingsActivity.runInBackground(new SharingSaveTask(receiver, value, 1));
        }
    }
}
