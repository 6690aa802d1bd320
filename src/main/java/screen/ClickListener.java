package screen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.core.SettingsStore;

import org.cydarel.paiesque.R;
import org.cydarel.paiesque.SettingsActivity;
import org.cydarel.paiesque.ui.ZoneAnalysisActivity;

/**
 * Kind 0: save button of the heart-rate zone settings. Kind 5: header of the zone analysis
 * insights, which expands or collapses the content below it.
 */
public final class ClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        if (kind == 5) {
            toggleInsights((ZoneAnalysisActivity) target);
        } else {
            save((SettingsActivity) target);
        }
    }

    /**
     * Stores the modes, age, gender and formula under the keys onCreate reads them from, and the
     * two heart rates when their fields hold values in the ranges the zone table accepts; then the
     * screen closes.
     */
    public static void save(SettingsActivity activity) {
        SettingsStore store = (SettingsStore) activity.settingsManager.settingsStore;
        String maxHrMode = activity.maxHrMode == 1 ? "calculated" : activity.maxHrMode == 2 ? "formula" : "manual";
        int age = parseOrZero(activity.ageInput.getText().toString());
        String gender = activity.genderSpinner.getSelectedItemPosition() == 1 ? "female" : "male";
        int restingHr = parseOrZero(activity.restingHrInput.getText().toString());
        int maxHr = parseOrZero(activity.maxHrInput.getText().toString());
        synchronized (store) {
            store.putBooleanSetting("manual_rhr", "global", activity.restingHrMode == 3);
            store.putStringSetting("max_hr_mode", maxHrMode, "global");
            store.putBooleanSetting("manual_max_hr", "global", activity.maxHrMode == 3);
            store.putIntSetting(age, "age", "global");
            store.putStringSetting("gender", gender, "global");
            store.putStringSetting("max_hr_formula", activity.selectedFormulaKey(), "global");
            if (restingHr >= 30 && restingHr <= 120) {
                store.setRestingHeartRate(restingHr);
            }
            if (maxHr >= 100 && maxHr <= 220) {
                store.setHrMaxManualValue(maxHr);
            }
        }
        Toast.makeText(activity, R.string.zone_settings_saved, Toast.LENGTH_SHORT).show();
        activity.setResult(SettingsActivity.RESULT_OK);
        activity.finish();
    }

    /** 0 for empty or non-numeric text. */
    public static int parseOrZero(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Collapsed: hidden, height 0, icon at 0 degrees. Expanded: shown, wrapping its content, icon at 180. */
    public static void toggleInsights(ZoneAnalysisActivity activity) {
        ViewGroup content = activity.contentLayout;
        boolean expand = content.getVisibility() != View.VISIBLE;
        ViewGroup.LayoutParams params = content.getLayoutParams();
        if (params != null) {
            params.height = expand ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
            content.setLayoutParams(params);
        }
        content.setVisibility(expand ? View.VISIBLE : View.GONE);
        activity.expandIcon.setRotation(expand ? 180.0f : 0.0f);
    }
}
