/*
 * Collapse and expand toggle for a section of a screen. Each click switches the target view
 * between VISIBLE and GONE. If an indicator text view was given, it shows a right-pointing arrow
 * when the section is collapsed and a down-pointing arrow when it is expanded. All four modes
 * perform the same toggle on the same two views.
 */
package app.device;

import android.view.View;
import android.widget.TextView;

import org.cydarel.paiesque.settings.BanisterSettingsActivity;
import org.cydarel.paiesque.settings.ITrimpSettingsActivity;
import org.cydarel.paiesque.settings.LTTrimpSettingsActivity;

public final class VisibilityToggleListener implements View.OnClickListener {
    public final int mode;
    public final View target;
    /**
     * This is optional; when it is null, only the target's visibility changes.
     */
    public final TextView indicator;

    public VisibilityToggleListener(View view, TextView textView, int mode) {
        this.mode = mode;
        this.target = view;
        this.indicator = textView;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                // Only VISIBLE (0) counts as shown, so a target that is INVISIBLE (4) or GONE (8)
                // is switched to VISIBLE.
                int visibility = this.target.getVisibility();
                boolean wasVisible = visibility == 0;
                // Hiding uses GONE (8), so the collapsed section also gives up its layout space.
                this.target.setVisibility(wasVisible ? 8 : 0);
                TextView textView = this.indicator;
                if (textView != null) {
                    // The arrow shows the new state: ▶ after collapsing and ▼ after expanding.
                    textView.setText(wasVisible ? "▶" : "▼");
                    return;
                }
                return;
            case 1:
                int defaultValue = BanisterSettingsActivity.DEFAULT_VALUE;
                int visibility2 = this.target.getVisibility();
                boolean wasVisible2 = visibility2 == 0;
                this.target.setVisibility(wasVisible2 ? 8 : 0);
                TextView textView2 = this.indicator;
                if (textView2 != null) {
                    textView2.setText(wasVisible2 ? "▶" : "▼");
                    return;
                }
                return;
            case 2:
                int zero = ITrimpSettingsActivity.ZERO;
                int visibility3 = this.target.getVisibility();
                boolean wasVisible3 = visibility3 == 0;
                this.target.setVisibility(wasVisible3 ? 8 : 0);
                TextView textView3 = this.indicator;
                if (textView3 != null) {
                    textView3.setText(wasVisible3 ? "▶" : "▼");
                    return;
                }
                return;
            default:
                int zeroValue = LTTrimpSettingsActivity.ZERO_VALUE;
                int visibility4 = this.target.getVisibility();
                boolean wasVisible4 = visibility4 == 0;
                this.target.setVisibility(wasVisible4 ? 8 : 0);
                TextView textView4 = this.indicator;
                if (textView4 != null) {
                    textView4.setText(wasVisible4 ? "▶" : "▼");
                    return;
                }
                return;
        }
    }
}
