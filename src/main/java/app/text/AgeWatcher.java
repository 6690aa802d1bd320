package app.text;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import org.cydarel.paiesque.logging.LogViewerActivity;
import org.cydarel.paiesque.settings.GlobalSettingsActivity;

/**
 * Text watcher; the kind picks the reaction after each change. 1: the log viewer's search text
 * becomes the filter and the list reloads. 2: the given runnable runs (the wizard re-checks the
 * age field). 3 (focus loss) and 4 (typing): the age field of the global heart-rate settings;
 * both recompute the HRmax estimates, sync a preset HRmax to the manual slider and refresh the
 * fitness (LT2) text, which depends on HRmax.
 */
public final class AgeWatcher implements TextWatcher, View.OnFocusChangeListener {
    public final int kind;
    public final Object target;

    public AgeWatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Only the finished text matters.
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only the finished text matters.
    }

    @Override
    public void afterTextChanged(Editable s) {
        switch (kind) {
            case 1: {
                LogViewerActivity activity = (LogViewerActivity) target;
                activity.searchQuery = s.toString();
                activity.loadLogs();
                break;
            }
            case 3:
                break;
            case 4:
                recompute();
                break;
            default:
                ((Runnable) target).run();
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (kind == 3 && !hasFocus) {
            recompute();
        }
    }

    private void recompute() {
        GlobalSettingsActivity activity = (GlobalSettingsActivity) target;
        activity.updateHrmaxEstimates();
        activity.applyHrmaxPreset();
        activity.updateFitnessValue((int) activity.fitnessSlider.getValue());
    }
}
