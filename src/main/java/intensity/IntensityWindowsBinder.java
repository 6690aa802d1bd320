/*
 * Builds the intensity-windows controls into a given container and keeps their texts current. The
 * constructor adds a radio pair, two one-day-step sliders with labels, preset buttons and a
 * zone-shares text, then wires the listeners and fills every text once. refreshLabels reads both
 * sliders into the labels and option texts. refreshZones formats the latest day's shares from
 * zoneSettings and applyFlag, which callers set before calling refresh or refreshZones again.
 */
package intensity;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

import java.util.Locale;

import org.cydarel.paiesque.settings.DayMetrics;
import org.cydarel.paiesque.settings.ReloadSliderListener;
import org.cydarel.paiesque.settings.SliderPresetClickListener;

/**
 * The "intensity windows" block of the intensity distribution settings: the week length (7-14
 * days), the training-period length (14-84 days, with preset buttons), the choice of which window
 * the targets are compared with, and the latest day's zone shares for both windows.
 */
public final class IntensityWindowsBinder {
    public final Activity activity;
    /** Week length in days. */
    public final Slider firstSlider;
    /** Training-period length in days. */
    public final Slider secondSlider;
    /** The slider the preset buttons set. */
    public final Slider slider;
    /** Compare with the training period. */
    public final RadioButton firstOption;
    /** Compare with the week. */
    public final RadioButton secondOption;
    public final TextView weekLabel;
    public final TextView periodLabel;
    public final TextView zonesText;
    /** True when the zones come from the manual VT1/VT2. */
    public boolean applyFlag;
    /** Latest day's shares: hrValues for the week, trimpValues for the period; may be null. */
    public DayMetrics zoneSettings;

    /**
     * Views appear in the order they are added: choice, week, period, presets, then zones.
     */
    public IntensityWindowsBinder(Activity activity, LinearLayout container) {
        this.activity = activity;
        TextView title = new TextView(activity);
        title.setText("Compare targets with");
        container.addView(title);
        RadioGroup group = new RadioGroup(activity);
        firstOption = new RadioButton(activity);
        // Each option gets its own id so the RadioGroup can keep only one checked and report which
        // one to its listener.
        firstOption.setId(0x5e7e01);
        secondOption = new RadioButton(activity);
        secondOption.setId(0x5e7e02);
        group.addView(firstOption);
        group.addView(secondOption);
        container.addView(group);

        weekLabel = new TextView(activity);
        container.addView(weekLabel);
        firstSlider = newSlider(activity, 7f, 14f, 7f);
        container.addView(firstSlider);

        periodLabel = new TextView(activity);
        container.addView(periodLabel);
        secondSlider = newSlider(activity, 14f, 84f, 42f);
        container.addView(secondSlider);
        slider = secondSlider;
        LinearLayout presets = new LinearLayout(activity);
        presets.setOrientation(LinearLayout.HORIZONTAL);
        // One button per preset length; each length lies within the period slider's 14–84 range
        // and on its one-day step.
        for (int days : new int[]{28, 42, 84}) {
            Button preset = new Button(activity);
            preset.setText(days + " days");
            preset.setOnClickListener(new SliderPresetClickListener(this, days));
            presets.addView(preset);
        }
        container.addView(presets);

        zonesText = new TextView(activity);
        container.addView(zonesText);

        // The option is checked before the group listener is attached, so this default triggers no
        // refresh; the single refresh at the end fills every text.
        secondOption.setChecked(true);
        firstSlider.addOnChangeListener(new ReloadSliderListener(this, 0));
        secondSlider.addOnChangeListener(new ReloadSliderListener(this, 1));
        group.setOnCheckedChangeListener((g, id) -> refresh());
        // At this point zoneSettings is null and applyFlag is false, so the zones text starts as
        // the profile-estimate line with no shares.
        refresh();
    }

    /**
     * The range is set before the value; each start value used here (7 in 7–14, 42 in 14–84) lies
     * in range and a whole number of steps from the start.
     */
    private static Slider newSlider(Activity activity, float from, float to, float value) {
        Slider s = new Slider(activity);
        s.setValueFrom(from);
        s.setValueTo(to);
        s.setStepSize(1f);
        s.setValue(value);
        return s;
    }

    public void refresh() {
        refreshLabels();
        refreshZones();
    }

    public void refreshLabels() {
        // Rounding keeps a float value such as 41.9999 from showing as a fraction of a day.
        int week = Math.round(firstSlider.getValue());
        int period = Math.round(secondSlider.getValue());
        weekLabel.setText("Week: " + week + " days");
        periodLabel.setText("Training period: " + period + " days");
        // The option texts carry the current lengths, so they are rebuilt along with the labels.
        firstOption.setText("The training period (" + period + " days)");
        secondOption.setText("The week (" + week + " days)");
    }

    public void refreshZones() {
        DayMetrics day = zoneSettings;
        String source = applyFlag ? "Zones from your manual VT1/VT2." : "Zones estimated from your profile.";
        // A day without a date is treated the same as no day at all.
        if (day == null || day.date == null) {
            zonesText.setText(source + "\nNo zone shares calculated yet.");
            return;
        }
        zonesText.setText(source + "\nLatest day " + day.date + ":\n"
                + shares("Week", day.hrValues) + "\n" + shares("Training period", day.trimpValues));
    }

    private static String shares(String name, double[] values) {
        // Fewer than three values cannot fill low, moderate and high, so a dash is shown instead.
        if (values == null || values.length < 3) {
            return name + ": —";
        }
        // The values are already percentages; %.0f rounds them, so 12.6 prints as 13%.
        return String.format(Locale.US, "%s: low %.0f%% • moderate %.0f%% • high %.0f%%",
                name, values[0], values[1], values[2]);
    }
}
