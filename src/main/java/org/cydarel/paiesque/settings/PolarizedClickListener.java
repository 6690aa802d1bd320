/*
 * Handles clicks on the polarized training settings screen, chosen by mode. Mode 0 applies the
 * pyramidal split and mode 1 validates and saves the zone targets. Modes 2, 3 and 4 and the
 * default fold the formula, zone science, comparison and references sections in or out. Saving
 * treats the two thumbs of the range slider as zone boundaries in percent and derives the low,
 * moderate and high shares from them. Each share is checked against its range, and the shares go
 * with the two intensity window sliders and the selected option to a PolarizedSaver on the shared
 * executor.
 */
package org.cydarel.paiesque.settings;

import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.android.material.slider.Slider;

import java.text.NumberFormat;
import java.util.List;

import app.concurrent.AppExecutors;

public final class PolarizedClickListener implements View.OnClickListener {
    public final PolarizedSettingsActivity activity;
    public final int mode;

    public PolarizedClickListener(PolarizedSettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                PolarizedSettingsActivity polarizedSettingsActivity = this.activity;
                polarizedSettingsActivity.applyPattern(TrainingSplit.PYRAMIDAL);
                return;
            case 1:
                PolarizedSettingsActivity polarizedSettingsActivity1 = this.activity;
                NumberFormat percentFormat = polarizedSettingsActivity1.percentFormat;
                List<Float> values = polarizedSettingsActivity1.rangeSlider.getValues();
                // Fewer than two values cannot bound three zones, so the save stops with a toast.
                if (values.size() < 2) {
                    Toast.makeText(polarizedSettingsActivity1, "Invalid slider values", 0).show();
                    return;
                }
                float lowThumb = values.get(0).floatValue();
                float highThumb = values.get(1).floatValue();
                // Shares come from thumb positions, e.g. thumbs at 75 and 90 give low 75, moderate
                // 15 and high 10, so the three always sum to 100.
                double lowTarget = lowThumb;
                double moderateTarget = highThumb - lowThumb;
                double highTarget = 100.0F - highThumb;
                // Each zone share has to stay within its allowed percentage range
                if (lowTarget < 20.0 || lowTarget > 90.0) {
                    // percentFormat formats only the number; the % sign is appended here.
                    Toast.makeText(polarizedSettingsActivity1, "Low zone target out of range: " + percentFormat.format(lowTarget) + "%", 0).show();
                } else if (moderateTarget < 0.0 || moderateTarget > 60.0) {
                    Toast.makeText(polarizedSettingsActivity1, "Moderate zone target out of range: " + percentFormat.format(moderateTarget) + "%", 0).show();
                } else if (highTarget < 5.0 || highTarget > 70.0) {
                    Toast.makeText(polarizedSettingsActivity1, "High zone target out of range: " + percentFormat.format(highTarget) + "%", 0).show();
                } else {
                    // Window slider values are rounded to whole numbers, e.g. 6.5 becomes 7.
                    int firstWindow = Math.round(((Slider) polarizedSettingsActivity1.intensityWindowsBinder.firstSlider).getValue());
                    int secondWindow = Math.round(((Slider) polarizedSettingsActivity1.intensityWindowsBinder.secondSlider).getValue());
                    // The saver gets true when the first radio option is checked and false
                    // otherwise.
                    boolean checked = ((RadioButton) polarizedSettingsActivity1.intensityWindowsBinder.firstOption).isChecked();
                    // A valid click only queues the save; the work runs off the UI thread.
                    AppExecutors.instance().executor.execute(new PolarizedSaver(polarizedSettingsActivity1, lowTarget, moderateTarget, highTarget, firstWindow, secondWindow, checked));
                }
                return;
            // Each section toggles on its own visibility: GONE opens it with ▲, and any other
            // state closes it with ▼.
            case 3:
                PolarizedSettingsActivity polarizedSettingsActivity2 = this.activity;
                if (polarizedSettingsActivity2.zoneScienceContent.getVisibility() == View.GONE) {
                    polarizedSettingsActivity2.zoneScienceContent.setVisibility(View.VISIBLE);
                    polarizedSettingsActivity2.zoneExpandIndicator.setText("\u25b2");
                } else {
                    polarizedSettingsActivity2.zoneScienceContent.setVisibility(View.GONE);
                    polarizedSettingsActivity2.zoneExpandIndicator.setText("\u25bc");
                }
                return;
            case 2:
                PolarizedSettingsActivity polarizedSettingsActivity3 = this.activity;
                if (polarizedSettingsActivity3.whyFormulaContent.getVisibility() == View.GONE) {
                    polarizedSettingsActivity3.whyFormulaContent.setVisibility(View.VISIBLE);
                    polarizedSettingsActivity3.whyExpandIndicator.setText("\u25b2");
                } else {
                    polarizedSettingsActivity3.whyFormulaContent.setVisibility(View.GONE);
                    polarizedSettingsActivity3.whyExpandIndicator.setText("\u25bc");
                }
                return;
            case 4:
                PolarizedSettingsActivity polarizedSettingsActivity4 = this.activity;
                if (polarizedSettingsActivity4.comparisonContent.getVisibility() == View.GONE) {
                    polarizedSettingsActivity4.comparisonContent.setVisibility(View.VISIBLE);
                    polarizedSettingsActivity4.comparisonExpandIndicator.setText("\u25b2");
                } else {
                    polarizedSettingsActivity4.comparisonContent.setVisibility(View.GONE);
                    polarizedSettingsActivity4.comparisonExpandIndicator.setText("\u25bc");
                }
                return;
            default:
                PolarizedSettingsActivity polarizedSettingsActivity5 = this.activity;
                if (polarizedSettingsActivity5.referencesContent.getVisibility() == View.GONE) {
                    polarizedSettingsActivity5.referencesContent.setVisibility(View.VISIBLE);
                    polarizedSettingsActivity5.referencesExpandIndicator.setText("\u25b2");
                } else {
                    polarizedSettingsActivity5.referencesContent.setVisibility(View.GONE);
                    polarizedSettingsActivity5.referencesExpandIndicator.setText("\u25bc");
                }
                return;
        }
    }
}
