package screen;

import android.text.Editable;
import android.text.TextWatcher;

import org.cydarel.paiesque.SettingsActivity;

/**
 * Resting HR (kind 0) and max HR (kind 1) fields of the heart-rate zone settings: each change
 * rebuilds the zone table from both fields.
 */
public final class HeartRateWatcher implements TextWatcher {
    public final SettingsActivity activity;
    public final int kind;

    public HeartRateWatcher(SettingsActivity activity, int kind) {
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
        activity.recalculateMaxHr();
    }
}
