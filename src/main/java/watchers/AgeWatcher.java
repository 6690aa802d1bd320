package watchers;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import org.cydarel.paiesque.settings.GlobalSettingsActivity;

/**
 * Age field of the global heart-rate settings. Kind 3 listens for focus loss, kind 4 for typing;
 * both recompute the HRmax estimates, sync a preset HRmax to the manual slider and refresh the
 * fitness (LT2) text, which depends on HRmax.
 */
public final class AgeWatcher implements TextWatcher, View.OnFocusChangeListener {
    public final int kind;
    public final GlobalSettingsActivity activity;

    public AgeWatcher(int kind, GlobalSettingsActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (kind == 4) {
            recompute();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (kind == 3 && !hasFocus) {
            recompute();
        }
    }

    private void recompute() {
        activity.updateHrmaxEstimates();
        activity.applyHrmaxPreset();
        activity.updateFitnessValue((int) activity.fitnessSlider.getValue());
    }
}
