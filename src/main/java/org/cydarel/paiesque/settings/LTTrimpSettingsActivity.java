/*
 * Lets the user tune a lactate-based TRIMP model and previews the result. The inputs are sliders
 * for resting HR, max HR and fitness, plus a radio choice of HR threshold. onCreate binds the
 * views and wires the collapsible sections and the slider, radio and profile listeners. It then
 * starts a background task and builds the chart and threshold labels once. createProfile,
 * computeThreshold and selectedThresholdKey read the live slider and radio state, and buildChart,
 * updateSummary, updateTestResults and updateThresholdLabels turn that state into text and a
 * chart. Saving does not write settings here: it hands the slider values, threshold key and
 * profile to an executor task.
 */
package org.cydarel.paiesque.settings;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.slider.Slider;

import java.text.DecimalFormat;

import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.R;

import app.util.AppUtil;
import app.healthconnect.AppUtils;
import app.core.SettingsStore;
import app.chart2.TrainingLoadChart;
import app.chart2.ZoneChartState;
import app.chart2.TrimpMethod;
import app.device.VisibilityToggleListener;
import app.listeners2.RadioGroupListener;
import app.trimp.TrimpModel;
import app.profile.FragmentHolder;
import app.zones.DateUtils2;
import app.concurrent.AppExecutors;

public class LTTrimpSettingsActivity extends AppCompatActivity {

    /**
     * Stands in as VT1 in the chart config when no manual profile supplies one.
     */
    public static final int ZERO_VALUE = 0;

    // Data
    public SettingsStore settings;

    // UI elements
    public Slider restHrSlider;
    public TextView restHrValueText;
    public Slider hrMaxSlider;
    public TextView hrMaxValueText;
    public Slider fitnessSlider;
    public TextView fitnessValueText;
    public TextView ltValueText;
    public TextView zoneInfoText;
    public TextView lactateInfoText;
    public RadioGroup thresholdGroup;
    public RadioButton hrRestRadio;
    public RadioButton hrMax50Radio;
    public RadioButton hrr50Radio;
    public RadioButton hrr30Radio;
    public RadioButton hrr45Radio;
    public TextView thresholdValueText;
    public TextView thresholdNoteText;
    public Slider testHrSlider;
    public TextView testLoadText;
    public TextView testLactateText;
    public LinearLayout chartContainer;
    public TrainingLoadChart chartView;
    public Button saveButton;
    public FragmentHolder profileRepository;
    public TextView manualProfileNoteText;

    private final DecimalFormat bpmFormat = new java.text.DecimalFormat("#0");
    /**
     * Test-HR load is shown with two decimals (for example 0.05), lactate with one (for example
     * 2.4 mM).
     */
    public final DecimalFormat loadFormat = new java.text.DecimalFormat("#0.00");
    public final DecimalFormat lactateFormat = new java.text.DecimalFormat("#0.0");

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lttrimp_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Lactate TRIMP (experimental)");
        }

        // The cast assumes the application is a PaiesqueApplication whose settings manager is a
        // SettingsStore; every method below reads its manual-profile, VT and gender values through
        // this field.
        settings = (SettingsStore) ((PaiesqueApplication) getApplication()).dataManager.settingsManager;

        // Bind views
        restHrSlider = findViewById(R.id.slider_hr_rest);
        restHrValueText = findViewById(R.id.tv_hr_rest_value);
        hrMaxSlider = findViewById(R.id.slider_hr_max);
        hrMaxValueText = findViewById(R.id.tv_hr_max_value);
        fitnessSlider = findViewById(R.id.slider_fitness);
        fitnessValueText = findViewById(R.id.tv_fitness_value);
        ltValueText = findViewById(R.id.tv_lt_value);
        zoneInfoText = findViewById(R.id.tv_zone_info);
        lactateInfoText = findViewById(R.id.tv_lactate_info);
        thresholdGroup = findViewById(R.id.radio_group_threshold);
        hrRestRadio = findViewById(R.id.radio_threshold_hrrest);
        hrMax50Radio = findViewById(R.id.radio_threshold_hrmax_50);
        hrr50Radio = findViewById(R.id.radio_threshold_hrr_50);
        hrr30Radio = findViewById(R.id.radio_threshold_hrr_30);
        hrr45Radio = findViewById(R.id.radio_threshold_hrr_45);
        thresholdValueText = findViewById(R.id.tv_threshold_value);
        thresholdNoteText = findViewById(R.id.tv_threshold_note);
        testHrSlider = findViewById(R.id.slider_test_hr);
        testLoadText = findViewById(R.id.tv_test_load);
        testLactateText = findViewById(R.id.tv_test_lactate);
        chartContainer = findViewById(R.id.chart_container);
        saveButton = findViewById(R.id.btn_save);
        profileRepository = new FragmentHolder(this);
        manualProfileNoteText = findViewById(R.id.tv_manual_profile_note);

        // Collapsible sections
        LinearLayout whyHeader = findViewById(R.id.header_why_formula);
        LinearLayout whyContent = findViewById(R.id.content_why_formula);
        TextView whyIndicator = findViewById(R.id.tv_expand_indicator_why);
        // These four headers are used without a null check, so they must exist in the layout,
        // unlike the bindToggle sections below, which are skipped when missing.
        whyHeader.setOnClickListener(new ExpandToggleListener2(whyContent, whyIndicator, 2));
        LinearLayout zoneHeader = findViewById(R.id.header_zone_science);
        LinearLayout zoneContent = findViewById(R.id.content_zone_science);
        TextView zoneIndicator = findViewById(R.id.tv_expand_indicator_zone);
        zoneHeader.setOnClickListener(new ExpandToggleListener2(zoneContent, zoneIndicator, 3));
        LinearLayout comparisonHeader = findViewById(R.id.header_comparison);
        LinearLayout comparisonContent = findViewById(R.id.content_comparison);
        TextView comparisonIndicator = findViewById(R.id.tv_expand_indicator_comp);
        comparisonHeader.setOnClickListener(new ExpandToggleListener2(comparisonContent, comparisonIndicator, 4));
        LinearLayout referencesHeader = findViewById(R.id.header_references);
        LinearLayout referencesContent = findViewById(R.id.content_references);
        TextView referencesIndicator = findViewById(R.id.tv_expand_indicator_ref);
        referencesHeader.setOnClickListener(new ExpandToggleListener2(referencesContent, referencesIndicator, 5));
        bindToggle(R.id.header_global_params, R.id.content_global_params, R.id.tv_expand_indicator_global_params);
        bindToggle(R.id.header_test_hr, R.id.content_test_hr, R.id.tv_expand_indicator_test_hr);
        bindToggle(R.id.header_threshold, R.id.content_threshold, R.id.tv_expand_indicator_threshold);
        bindToggle(R.id.header_quick_facts, R.id.content_quick_facts, R.id.tv_expand_indicator_quick_facts);

        // Starts background work on the shared executor only after every view field above is
        // bound, since the task is given this activity.
        AppExecutors.getInstance().executor.execute(new LTTrimpUiTask(this, 2));

        // One listener class serves all four sliders, each with its own variant number from 0 to 3
        // in this order.
        restHrSlider.addOnChangeListener(new LTTrimpSliderListener(this, 0));
        hrMaxSlider.addOnChangeListener(new LTTrimpSliderListener(this, 1));
        fitnessSlider.addOnChangeListener(new LTTrimpSliderListener(this, 2));
        testHrSlider.addOnChangeListener(new LTTrimpSliderListener(this, 3));

        thresholdGroup.setOnCheckedChangeListener(new RadioGroupListener(7, this));

        // Registers UI task variant 0 with the profile holder, whose getProfile() also feeds
        // createProfile and the save task.
        profileRepository.addListener(new LTTrimpUiTask(this, 0));
        // Slider values are read on the UI thread; LTTrimpApplyTask variant 0 stores them on the
        // executor (threshold key, then lactate model) and closes the screen with RESULT_OK.
        saveButton.setOnClickListener(v -> AppExecutors.getInstance().executor.execute(new LTTrimpApplyTask(this,
                (int) restHrSlider.getValue(), (int) hrMaxSlider.getValue(), (int) fitnessSlider.getValue(),
                selectedThresholdKey(), profileRepository.getProfile(), 0)));
        // Both run last because they read the sliders, radios and settings directly, which must
        // all be bound by now.
        buildChart();
        updateThresholdLabels();
    }

    /**
     * Builds the TRIMP model from the current sliders. A manual profile is used only when it is
     * enabled and its effective VT2 is positive; otherwise VT2 is derived from fitness and max HR,
     * and VT1 is 0.
     */
    public final TrimpModel createProfile() {
        int restHr = (int) restHrSlider.getValue();
        int maxHr = (int) hrMaxSlider.getValue();
        float fitness = fitnessSlider.getValue();
        int vt1Bpm;
        int vt2Bpm;
        double[] lactateCoefficients;
        if (settings.isManualProfileEnabled() && settings.getEffectiveVt2() > 0) {
            vt1Bpm = settings.getEffectiveVt1();
            vt2Bpm = settings.getEffectiveVt2();
            lactateCoefficients = settings.getManualLactateProfile();
        } else {
            vt2Bpm = AppUtil.computeBpm(fitness, maxHr);
            vt1Bpm = 0;
            lactateCoefficients = null;
        }
        double lactateA2;
        double lactateB2;
        double lactateA3;
        double lactateB3;
        // The manual array is laid out as [b2, a2, b3, a3]. Any other length, or the null from the
        // derived branch, falls back to the curve interpolated from fitness, which returns only
        // [b2, b3, a3], so a2 becomes 0.
        if (lactateCoefficients != null && lactateCoefficients.length == 4) {
            lactateB2 = lactateCoefficients[0];
            lactateA2 = lactateCoefficients[1];
            lactateB3 = lactateCoefficients[2];
            lactateA3 = lactateCoefficients[3];
        } else {
            double[] interpolated = AppUtil.interpolateTrimpCurve(fitness);
            lactateB2 = interpolated[0];
            lactateB3 = interpolated[1];
            lactateA3 = interpolated[2];
            lactateA2 = 0.0;
        }
        // Argument order matters: VT2 comes before VT1, and each coefficient pair is passed b
        // before a.
        return TrimpModel.create(
                profileRepository.getProfile(),
                restHr,
                vt2Bpm,
                vt1Bpm,
                maxHr,
                lactateB2,
                lactateA2,
                lactateB3,
                lactateA3);
    }

    /**
     * Threshold in bpm for the selected radio key, derived from the resting and max HR sliders. It
     * feeds loadWeight in updateTestResults and the chart's touchedIndex.
     */
    public final int computeThreshold() {
        int restHr = (int) restHrSlider.getValue();
        int maxHr = (int) hrMaxSlider.getValue();
        return zones.ThresholdCalculator.threshold(restHr, maxHr, selectedThresholdKey());
    }

    /**
     * Maps the checked radio to the key shared by the threshold calculator, describeZone and the
     * save task. The resting-HR key is the fallback, so it is also returned when no button is
     * checked.
     */
    public final String selectedThresholdKey() {
        if (hrMax50Radio.isChecked()) {
            return "50_hrmax";
        } else if (hrr50Radio.isChecked()) {
            return "50_hrr";
        } else if (hrr30Radio.isChecked()) {
            return "30_hrr";
        } else if (hrr45Radio.isChecked()) {
            return "45_hrr";
        } else {
            return "hrrest";
        }
    }

    /**
     * A header or content view missing from the layout means no listener is attached; the
     * indicator is passed on even if it is null.
     */
    public final void bindToggle(int header, int content, int indicator) {
        View headerView = findViewById(header);
        View contentView = findViewById(content);
        TextView indicatorView = findViewById(indicator);
        if (headerView != null && contentView != null) {
            headerView.setOnClickListener(new VisibilityToggleListener(contentView, indicatorView, 3));
        }
    }

    /**
     * Clears the container first, so calling it again after a setting changes replaces the chart
     * instead of stacking views. Config fields are filled as follows: dayCount with resting HR,
     * visibleStartOffset with max HR, zoneCount with VT1, visibleEndOffset with VT2 or the derived
     * LT, zoneHeight with fitness, selectedIndex with test HR, dirty with the female flag and
     * touchedIndex with the threshold.
     */
    public final void buildChart() {
        chartContainer.removeAllViews();
        chartView = new TrainingLoadChart(this);
        ZoneChartState config = new ZoneChartState();
        config.method = TrimpMethod.LT_TRIMP;
        config.dayCount = (int) restHrSlider.getValue();
        config.visibleStartOffset = (int) hrMaxSlider.getValue();
        if (settings.isManualProfileEnabled() && settings.getEffectiveVt2() > 0) {
            config.zoneCount = settings.getEffectiveVt1();
            config.visibleEndOffset = settings.getEffectiveVt2();
        } else {
            config.zoneCount = ZERO_VALUE;
            // Derives LT with the same fitness and max-HR formula as createProfile;
            // visibleStartOffset already holds max HR.
            config.visibleEndOffset = AppUtil.computeBpm(fitnessSlider.getValue(), config.visibleStartOffset);
        }
        config.zoneHeight = fitnessSlider.getValue();
        config.selectedIndex = (int) testHrSlider.getValue();
        // Only the exact lowercase string "female" sets the flag; null or any other value gives
        // false.
        config.dirty = "female".equals(settings.getGender());
        config.values = settings.getManualLactateProfile();
        config.touchedIndex = computeThreshold();
        boolean manualEnabled = settings.isManualProfileEnabled();
        // Zone bounds take manual VT1 and VT2 whenever the manual flag is set, otherwise zeros,
        // plus the LT held in visibleEndOffset. The two results are the bounds that updateSummary
        // labels as the moderate and high limits.
        int[] zones = DateUtils2.zoneBounds(manualEnabled ? settings.getEffectiveVt1() : 0, manualEnabled ? settings.getEffectiveVt2() : 0, config.visibleEndOffset, config.dirty);
        config.firstIndex = zones[0];
        config.lastIndex = zones[1];
        // The chart renders from a model built by createProfile, the same one updateTestResults
        // uses, so chart and test readouts share inputs.
        config.renderer = createProfile();
        chartView.setConfig(config);
        chartContainer.addView(chartView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Uses the fitness value passed in rather than the slider's current value; max HR still comes
     * from its slider.
     */
    public final void updateSummary(float fitnessPct) {
        boolean hasProfile = settings.isManualProfileEnabled();
        int maxHr = (int) hrMaxSlider.getValue();
        boolean isFemale = "female".equals(settings.getGender());
        fitnessValueText.setText(AppUtil.formatLactateThreshold(fitnessPct, maxHr));
        int ltBpm = hasProfile ? settings.getEffectiveVt2() : 0;
        // Falls back to the derived LT when there is no manual profile or its VT2 is not positive
        // (for example, enabled with VT2 0).
        if (!hasProfile || ltBpm <= 0) {
            ltBpm = AppUtil.computeBpm(fitnessPct, maxHr);
        }
        ltValueText.setText("LT: " + ltBpm + " bpm");
        int vt1Bpm = hasProfile ? settings.getEffectiveVt1() : 0;
        int vt2Bpm = hasProfile ? settings.getEffectiveVt2() : 0;
        int[] zones = DateUtils2.zoneBounds(vt1Bpm, vt2Bpm, ltBpm, isFemale);
        int modUpper = zones[0];
        int highUpper = zones[1];
        zoneInfoText.setText("Zones: Low <" + modUpper + " | Mod " + modUpper + "-" + highUpper + " | High >" + highUpper);

        // Unlike createProfile, an enabled manual profile is used here even without a positive
        // VT2. A null array leaves the lactate text empty.
        double[] coefficients = hasProfile ? settings.getManualLactateProfile() : AppUtil.interpolateTrimpCurve(fitnessPct);
        if (coefficients != null) {
            // A 4-element manual array [b2, a2, b3, a3] needs skip 1 to read indices 0, 2 and 3
            // and leave out a2; the interpolated [b2, b3, a3] is read at 0, 1 and 2. For example,
            // manual {1.0, 0.5, 2.0, 4.0} shows Lactate: 1.0→2.0→4.0 mM.
            int skip = hasProfile && coefficients.length == 4 ? 1 : 0;
            double b2 = coefficients[0];
            double b3 = coefficients[1 + skip];
            double a3 = coefficients[2 + skip];
            lactateInfoText.setText(String.format("Lactate: %.1f→%.1f→%.1f mM", b2, b3, a3));
        } else {
            lactateInfoText.setText("");
        }
    }

    /**
     * Keeps the test-HR slider between resting and max HR. With rest 60, max 190 and a test value
     * of 200, the slider moves to 190 and the readouts are recomputed at 190. A value already in
     * range is left alone, and no readout is refreshed here.
     */
    public final void clampTestSlider() {
        int restHr = (int) restHrSlider.getValue();
        int maxHr = (int) hrMaxSlider.getValue();
        testHrSlider.setValueFrom(restHr);
        testHrSlider.setValueTo(maxHr);
        int testHr = (int) testHrSlider.getValue();
        if (testHr < restHr) {
            testHrSlider.setValue(restHr);
            updateTestResults(restHr);
        } else if (testHr > maxHr) {
            testHrSlider.setValue(maxHr);
            updateTestResults(maxHr);
        }
    }

    public final void updateTestResults(int hrBpm) {
        TrimpModel profile = createProfile();
        int threshold = computeThreshold();
        // loadWeight takes the threshold, so the load depends on the selected radio key as well as
        // the test HR.
        double loadPerMin = profile.loadWeight(hrBpm, threshold);
        // Scales the per-minute weight: 12.0 becomes 12.0 × 0.25 / 60 = 0.05, shown as Load: 0.05.
        double loadTwoMinutes = loadPerMin * 0.25 / 60.0;
        double lactate = profile.lactateAt(hrBpm);
        testLoadText.setText("Load: " + loadFormat.format(loadTwoMinutes));
        testLactateText.setText("Lactate: " + lactateFormat.format(lactate) + " mM");
    }

    /**
     * Every radio label is rebuilt from the current rest and max HR, so the labels go stale if
     * either slider moves without this being called.
     */
    public final void updateThresholdLabels() {
        int restHr = (int) restHrSlider.getValue();
        int maxHr = (int) hrMaxSlider.getValue();
        hrRestRadio.setText(AppUtils.describeZone(restHr, maxHr, "hrrest"));
        hrMax50Radio.setText(AppUtils.describeZone(restHr, maxHr, "50_hrmax"));
        hrr30Radio.setText(AppUtils.describeZone(restHr, maxHr, "30_hrr"));
        hrr45Radio.setText(AppUtils.describeZone(restHr, maxHr, "45_hrr"));
        hrr50Radio.setText(AppUtils.describeZone(restHr, maxHr, "50_hrr"));
        int threshold = computeThreshold();
        String thresholdKey = selectedThresholdKey();
        thresholdValueText.setText("Current threshold: " + threshold + " bpm");
        String note = AppUtils.getZoneDescription(thresholdKey);
        // A key with no description (null) gets this fixed note instead.
        if (note == null) {
            note = "Based on Banister's original TRIMP formulation (1991). This is the most sensitive option—if you wear your device 24/7, it will count all daily activities.";
        }
        thresholdNoteText.setText(note);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the Back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
