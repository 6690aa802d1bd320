/*
 * Lets the user split training time between low, moderate and high intensity with a two-thumb
 * range slider. The first thumb is the low share, the gap between the thumbs is the moderate
 * share, and the rest up to 100 is high. onCreate binds the views, wires listener objects to the
 * preset radios, the defaults button, the save button and four collapsible headers, and starts a
 * loader on the shared executor. updateDisplay recomputes the three percentages from the slider
 * and ticks the preset radio that matches them, or the custom one.
 */
package org.cydarel.paiesque.settings;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.slider.RangeSlider;

import app.concurrent.AppExecutors;
import app.core.SettingsStore;
import app.trends.DataManager;
import app.listeners2.RadioGroupListener;
import intensity.IntensityWindowsBinder;

import java.text.DecimalFormat;
import java.util.List;

import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.R;

public class PolarizedSettingsActivity extends AppCompatActivity {

    public static final int NO_VALUE = 0;

    public SettingsStore settings;
    public DataManager appServices;

    public RangeSlider rangeSlider;
    public TextView lowValueText;
    public TextView moderateValueText;
    public TextView highValueText;
    public TextView lowPercentText;
    public TextView moderatePercentText;
    public TextView highPercentText;
    public Button scientificDefaultsButton;
    public Button saveButton;

    public RadioGroup patternGroup;
    public RadioButton pyramidalButton;
    public RadioButton polarizedButton;
    public RadioButton thresholdButton;
    public RadioButton highIntensityButton;

    /**
     * Is true only while applyPattern sets the slider and while updateDisplay changes the ticked
     * radio. This marks those changes as made by code rather than by the user.
     */
    public boolean updating;
    public IntensityWindowsBinder intensityWindowsBinder;

    public LinearLayout whyFormulaHeader;
    public LinearLayout whyFormulaContent;
    public TextView whyExpandIndicator;
    public LinearLayout zoneScienceHeader;
    public LinearLayout zoneScienceContent;
    public TextView zoneExpandIndicator;
    public LinearLayout comparisonHeader;
    public LinearLayout comparisonContent;
    public TextView comparisonExpandIndicator;
    public LinearLayout referencesHeader;
    public LinearLayout referencesContent;
    public TextView referencesExpandIndicator;

    /**
     * The "#0" pattern prints whole numbers and uses DecimalFormat's default half-even rounding,
     * so 12.5 shows as 12 and 13.5 as 14.
     */
    public final DecimalFormat percentFormat = new DecimalFormat("#0");

    // Keeps the moderate share within 0-60% and the high share within 5-70%.
    public static float constrainSplit(float low, float high) {
        // The checks run in order and only the first failing one applies. Low 20 with high 90
        // gives moderate 70, so high becomes 80. Low 40 with high 98 leaves 2 for high, so high
        // becomes 95. Low 10 with high 25 leaves 75 for high, so high becomes 30.
        float moderate = high - low;
        float upperPercent = 100f - high;
        // Crossed thumbs collapse the moderate share to zero by placing high on low.
        if (moderate < 0f) return low + 0f;
        if (moderate > 60f) return low + 60f;
        if (upperPercent < 5f) return 95f;
        if (upperPercent > 70f) return 30f;
        return high;
    }

    public final void applyPattern(TrainingSplit pattern) {
        updating = true;
        // The second thumb is the running total of low plus moderate, so a split of 80 low and 15
        // moderate puts the thumbs at 80 and 95.
        rangeSlider.setValues((float) pattern.split[0],
                (float) (pattern.split[0] + pattern.split[1]));
        updating = false;
        updateDisplay();
    }

    public final void updateDisplay() {
        List<Float> values = rangeSlider.getValues();
        // With fewer than two thumbs there is no range to split, so the labels and the radio are
        // left as they were.
        if (values.size() < 2) return;

        float low = values.get(0);
        float high = values.get(1);
        float moderate = high - low;
        // Thumbs at 75 and 90 give 75% low, 15% moderate and 10% high. Each share is written to
        // both its value view and its percent view.
        float upper = 100f - high;

        lowValueText.setText(percentFormat.format(low) + "%");
        moderateValueText.setText(percentFormat.format(moderate) + "%");
        highValueText.setText(percentFormat.format(upper) + "%");
        lowPercentText.setText(percentFormat.format(low) + "%");
        moderatePercentText.setText(percentFormat.format(moderate) + "%");
        highPercentText.setText(percentFormat.format(upper) + "%");

        // Find the preset whose split matches the slider, if any.
        TrainingSplit detected = null;
        for (TrainingSplit p : TrainingSplit.values()) {
            // A preset matches when both its low and moderate shares are within 0.5 of the slider,
            // so a thumb at 79.6 still matches 80. The first match in enum order wins.
            if (Math.abs(p.split[0] - low) < 0.5 && Math.abs(p.split[1] - moderate) < 0.5) {
                detected = p;
                break;
            }
        }
        // Any other detected value, and no match at all, selects the custom button.
        int checkId = detected == TrainingSplit.PYRAMIDAL ? R.id.rb_pyramidal
                : detected == TrainingSplit.POLARIZED ? R.id.rb_polarized
                : detected == TrainingSplit.THRESHOLD ? R.id.rb_threshold
                : detected == TrainingSplit.HIGH_INTENSITY ? R.id.rb_high_intensity
                : R.id.rb_custom;
        if (patternGroup.getCheckedRadioButtonId() != checkId) {
            updating = true;
            patternGroup.check(checkId);
            updating = false;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_polarized_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Intensity distribution");
        }

        PaiesqueApplication application = (PaiesqueApplication) getApplication();
        appServices = application.dataManager;
        // The cast expects the data manager's settings manager to be a SettingsStore; any other
        // type throws ClassCastException here.
        settings = (SettingsStore) appServices.settingsManager;

        rangeSlider = findViewById(R.id.range_slider);
        lowValueText = findViewById(R.id.tv_low_value);
        moderateValueText = findViewById(R.id.tv_moderate_value);
        highValueText = findViewById(R.id.tv_high_value);
        lowPercentText = findViewById(R.id.tv_low_percent);
        moderatePercentText = findViewById(R.id.tv_moderate_percent);
        highPercentText = findViewById(R.id.tv_high_percent);
        scientificDefaultsButton = findViewById(R.id.btn_use_scientific_defaults);
        saveButton = findViewById(R.id.btn_save);

        patternGroup = findViewById(R.id.rg_pattern);
        pyramidalButton = findViewById(R.id.rb_pyramidal);
        polarizedButton = findViewById(R.id.rb_polarized);
        thresholdButton = findViewById(R.id.rb_threshold);
        highIntensityButton = findViewById(R.id.rb_high_intensity);
        RadioButton customButton = findViewById(R.id.rb_custom);

        pyramidalButton.setText(TrainingSplit.PYRAMIDAL.describe());
        polarizedButton.setText(TrainingSplit.POLARIZED.describe());
        thresholdButton.setText(TrainingSplit.THRESHOLD.describe());
        highIntensityButton.setText(TrainingSplit.HIGH_INTENSITY.describe());

        LinearLayout zonesContainer = findViewById(R.id.container_intensity_windows);
        intensityWindowsBinder = new IntensityWindowsBinder(this, zonesContainer);

        whyFormulaHeader = findViewById(R.id.header_why_formula);
        whyFormulaContent = findViewById(R.id.content_why_formula);
        whyExpandIndicator = findViewById(R.id.tv_expand_indicator_why);
        zoneScienceHeader = findViewById(R.id.header_zone_science);
        zoneScienceContent = findViewById(R.id.content_zone_science);
        zoneExpandIndicator = findViewById(R.id.tv_expand_indicator_zone);
        comparisonHeader = findViewById(R.id.header_comparison);
        comparisonContent = findViewById(R.id.content_comparison);
        comparisonExpandIndicator = findViewById(R.id.tv_expand_indicator_comp);
        referencesHeader = findViewById(R.id.header_references);
        referencesContent = findViewById(R.id.content_references);
        referencesExpandIndicator = findViewById(R.id.tv_expand_indicator_ref);

        whyFormulaHeader.setOnClickListener(new PolarizedClickListener(this, 2));
        zoneScienceHeader.setOnClickListener(new PolarizedClickListener(this, 3));
        comparisonHeader.setOnClickListener(new PolarizedClickListener(this, 4));
        referencesHeader.setOnClickListener(new PolarizedClickListener(this, 5));

        // Loading runs off the main thread, and onCreate goes on attaching listeners without
        // waiting for it.
        AppExecutors.getInstance().executor.execute(new PolarizedLoader(this, 1));

        rangeSlider.addOnChangeListener(new PolarizedRangeListener(this));
        scientificDefaultsButton.setOnClickListener(new PolarizedClickListener(this, 0));

        patternGroup.setOnCheckedChangeListener(new RadioGroupListener(9, this));

        saveButton.setOnClickListener(new PolarizedClickListener(this, 1));

        // Fills the labels and the radio from the slider's starting values, before any change
        // event has fired.
        updateDisplay();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts the same as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
