/*
 * Handles every click on the ACWR settings screen and picks its action from the type fixed at
 * construction. Types 0 to 3 show or hide one collapsible section and swap its arrow. Type 4 puts
 * the sliders and the radio back to their defaults. Any other type checks the sliders and hands
 * the save to the shared background executor. All state it reads and writes is in the activity's
 * public views, so those views must be bound before the first click.
 */
package org.cydarel.paiesque.settings;

import android.view.View;
import android.widget.Toast;

import app.concurrent.AppExecutors;

/**
 * Click handler for AcwrSettingsActivity; the type selects which section to
 * toggle, whether to restore the defaults, or to validate and save the windows.
 */
public final class AcwrClickListener implements View.OnClickListener {

    /**
     * Selects the action read on each click: 0 to 3 toggle sections, 4 restores the defaults, and
     * every other value saves.
     */
    public final int type;
    public final AcwrSettingsActivity settingsActivity;

    public AcwrClickListener(AcwrSettingsActivity settingsActivity, int type) {
        this.type = type;
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onClick(View v) {
        AcwrSettingsActivity a = this.settingsActivity;
        switch (this.type) {
            case 0:
                // Only GONE counts as hidden, so a section that is INVISIBLE is treated as shown
                // and the click hides it.
                if (a.whyContent.getVisibility() == View.GONE) {
                    a.whyContent.setVisibility(View.VISIBLE);
                    a.whyIndicator.setText("▲");
                } else {
                    a.whyContent.setVisibility(View.GONE);
                    a.whyIndicator.setText("▼");
                }
                break;
            case 1:
                if (a.windowContent.getVisibility() == View.GONE) {
                    a.windowContent.setVisibility(View.VISIBLE);
                    a.windowIndicator.setText("▲");
                } else {
                    a.windowContent.setVisibility(View.GONE);
                    a.windowIndicator.setText("▼");
                }
                break;
            case 2:
                if (a.couplingContent.getVisibility() == View.GONE) {
                    a.couplingContent.setVisibility(View.VISIBLE);
                    a.couplingIndicator.setText("▲");
                } else {
                    a.couplingContent.setVisibility(View.GONE);
                    a.couplingIndicator.setText("▼");
                }
                break;
            case 3:
                if (a.referencesContent.getVisibility() == View.GONE) {
                    a.referencesContent.setVisibility(View.VISIBLE);
                    a.referencesIndicator.setText("▲");
                } else {
                    a.referencesContent.setVisibility(View.GONE);
                    a.referencesIndicator.setText("▼");
                }
                break;
            case 4:
                a.acuteSlider.setValue(7f);
                a.chronicSlider.setValue(28f);
                a.coupledRadio.setChecked(true);
                a.setAcuteDisplay(7);
                a.setChronicDisplay(28);
                break;
            default:
                // The int cast truncates, so a slider resting at 8.9 is checked and saved as 8.
                int aw = (int) a.acuteSlider.getValue();
                int cw = (int) a.chronicSlider.getValue();
                String coupling = a.coupledRadio.isChecked() ? "coupled" : "uncoupled";
                // Both ranges include their end values. The acute window is checked first, so when
                // both are out of range only the acute toast appears and nothing is queued.
                if (aw < 3 || aw > 9) {
                    Toast.makeText(a, "Acute window out of range", Toast.LENGTH_SHORT).show();
                } else if (cw < 14 || cw > 35) {
                    Toast.makeText(a, "Chronic window out of range", Toast.LENGTH_SHORT).show();
                } else {
                    AppExecutors.getInstance().executor.execute(new AcwrSettingsTask(a, aw, cw, coupling, 0));
                }
                break;
        }
    }
}
