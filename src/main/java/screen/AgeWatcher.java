package screen;

import android.text.Editable;
import android.text.TextWatcher;

import org.cydarel.paiesque.SettingsActivity;

/**
 * Age field of the heart-rate zone settings (kind 0): each change recomputes the formula max HR.
 */
public final class AgeWatcher implements TextWatcher {
    public final SettingsActivity activity;
    public final int kind;

    public AgeWatcher(SettingsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Only the finished text counts (afterTextChanged).
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only the finished text counts (afterTextChanged).
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.updateManualMaxHr();
    }
}
