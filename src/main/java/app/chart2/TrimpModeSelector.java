/*
 * Lets the user tap a label to step through TRIMP modes in the fixed order of MODE_CYCLE_ORDER. A
 * tap looks up the current mode's position and fires a SelectionClickListener for the next one.
 * setMode records a mode and rewrites the label text and its accessibility description. keyOf and
 * describeMethod map a mode number to its settings key and long name, and any unknown number falls
 * back to Banister.
 */
package app.chart2;

import android.app.Activity;
import android.widget.TextView;

import app.background.ActivityHolder;

/**
 * TRIMP calculation method selector for Training-Load tab.
 *
 * Modes:
 *   1 = Lactate TRIMP (experimental)
 *   2 = Banister - default
 *   3 = iTRIMP
 *   4 = PAI-like
 */
public final class TrimpModeSelector {

    /**
     * Taps go 2, 4, 3, 1 and then wrap back to 2.
     */
    public static final int[] MODE_CYCLE_ORDER = {2, 4, 3, 1};

    public final Activity activity;
    public final TextView label;
    public final ActivityHolder host;

    public int selectedMode = 2;

    public TrimpModeSelector(Activity activity, TextView label, ActivityHolder modeListener) {
        this.activity = activity;
        this.label = label;
        this.host = modeListener;

        label.setOnClickListener(v -> cycleMode());
    }

    private void cycleMode() {
        int currentIndex = -1;
        for (int i = 0; i < MODE_CYCLE_ORDER.length; i++) {
            if (MODE_CYCLE_ORDER[i] == selectedMode) {
                currentIndex = i;
                break;
            }
        }
        // A mode that is not in the list counts as index 0, so the next tap picks 4.
        if (currentIndex == -1) currentIndex = 0;
        new SelectionClickListener(this, null, MODE_CYCLE_ORDER[(currentIndex + 1) % MODE_CYCLE_ORDER.length], 1).onClick(label);
    }

    public final void setMode(int mode) {
        selectedMode = mode;
        String text;
        switch (mode) {
            case 1: text = "Lactate"; break;
            case 3: text = "iTRIMP"; break;
            case 4: text = "PAI-like"; break;
            default: text = "Banister"; break;
        }
        label.setText(text);
        label.setContentDescription("TRIMP: " + describeMethod(mode) + ". Tap to change.");
    }

    /** The settings group of a method: lt_trimp, itrimp, pai, otherwise banister. */
    public static String keyOf(int mode) {
        switch (mode) {
            case 1: return "lt_trimp";
            case 3: return "itrimp";
            case 4: return "pai";
            default: return "banister";
        }
    }

    public static String describeMethod(int mode) {
        switch (mode) {
            case 1: return "Lactate TRIMP (experimental)";
            case 3: return "iTRIMP";
            case 4: return "PAI-like";
            default: return "Banister TRIMP";
        }
    }

    /**
     * Example: 8 dp at a density of 2.0 gives 16 px.
     */
    public final int dpToPx(int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }
}
