/*
 * Lets the user tune heart-rate load inputs and previews their effect: resting and maximum rate,
 * fitness, the exponent b, a test rate and an intensity threshold. Slider moves go to
 * BanisterSliderListener objects, and button and header clicks go to BanisterClickListener
 * objects; each is given this activity and an integer index. A BanisterTaskRunner is queued on the
 * background executor. rebuildChart, updateTestLoad and updateThresholdLabels all read the
 * sliders' current values. The first two also read the shared SettingsStore, and createModel
 * builds the TrimpModel that both the chart and the test readout use.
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
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.slider.Slider;

import java.text.DecimalFormat;

import app.chart2.TrainingLoadChart;
import app.chart2.TrimpMethod;
import app.chart2.ZoneChartState;
import app.concurrent.AppExecutors;
import app.core.SettingsStore;
import app.device.VisibilityToggleListener;
import app.healthconnect.AppUtils;
import app.trimp.TrimpModel;
import app.util.AppUtil;
import app.profile.FragmentHolder;
import app.zones.DateUtils2;
import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.R;

public class BanisterSettingsActivity extends AppCompatActivity {

    public static final int DEFAULT_VALUE = 0;

    SettingsStore settings;

    // Slider References
    Slider hrRestSlider, hrMaxSlider, fitnessSlider, bSlider, testHrSlider;
    TextView aValue, bValue, bSexHint;
    TextView hrRestValue, hrMaxValue, fitnessValue;
    TextView testLoadText, testLactateText;
    LinearLayout chartContainer;

    // Threshold UI
    RadioGroup thresholdGroup;
    RadioButton thresholdHrrestRadio;
    RadioButton thresholdHrmax50Radio;
    RadioButton thresholdHrr50Radio;
    RadioButton thresholdHrr30Radio;
    RadioButton thresholdHrr45Radio;
    TextView thresholdValue, thresholdNote;
    Button useSexDefaultButton;

    // Chart
    TrainingLoadChart chartView;

    // Manual Physiological Profile UI
    FragmentHolder manualProfileController;
    TextView manualProfileNote;

    // Collapsible Section UI
    LinearLayout whyHeader, whyContent, zoneHeader, zoneContent;
    LinearLayout comparisonHeader, comparisonContent, referencesHeader, referencesContent;
    TextView whyIndicator, zoneIndicator, comparisonIndicator, referencesIndicator;

    Button saveButton;

    // Formatters
    final DecimalFormat lactateFormat = new DecimalFormat("#0.0");
    final DecimalFormat loadFormat = new DecimalFormat("#0.00");
    final DecimalFormat intFormat = new DecimalFormat("#0");
    /**
     * Raised only inside setBValue and lowered in its finally block, so it is true only during a
     * programmatic b update.
     */
    boolean suppressSliderEvents = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banister_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Banister TRIMP Settings");
        }

        // Must be set before rebuildChart runs at the end of onCreate, since it reads gender and
        // manual-profile settings from this store.
        settings = (SettingsStore) ((PaiesqueApplication) getApplication()).dataManager.settingsManager;

        hrRestSlider = findViewById(R.id.slider_hr_rest);
        hrRestValue = findViewById(R.id.tv_hr_rest_value);
        hrMaxSlider = findViewById(R.id.slider_hr_max);
        hrMaxValue = findViewById(R.id.tv_hr_max_value);
        fitnessSlider = findViewById(R.id.slider_fitness);
        fitnessValue = findViewById(R.id.tv_fitness_value);
        aValue = findViewById(R.id.tv_a_value);
        bSlider = findViewById(R.id.slider_b);
        bValue = findViewById(R.id.tv_b_value);
        bSexHint = findViewById(R.id.tv_b_sex_hint);
        useSexDefaultButton = findViewById(R.id.btn_use_sex_default);

        thresholdGroup = findViewById(R.id.radio_group_threshold);
        thresholdHrrestRadio = findViewById(R.id.radio_threshold_hrrest);
        thresholdHrmax50Radio = findViewById(R.id.radio_threshold_hrmax_50);
        thresholdHrr50Radio = findViewById(R.id.radio_threshold_hrr_50);
        thresholdHrr30Radio = findViewById(R.id.radio_threshold_hrr_30);
        thresholdHrr45Radio = findViewById(R.id.radio_threshold_hrr_45);
        thresholdValue = findViewById(R.id.tv_threshold_value);
        thresholdNote = findViewById(R.id.tv_threshold_note);

        testHrSlider = findViewById(R.id.slider_test_hr);
        testLoadText = findViewById(R.id.tv_test_load);
        testLactateText = findViewById(R.id.tv_test_lactate);
        chartContainer = findViewById(R.id.chart_container);

        whyHeader = findViewById(R.id.header_why_formula);
        whyContent = findViewById(R.id.content_why_formula);
        whyIndicator = findViewById(R.id.tv_expand_indicator_why);
        zoneHeader = findViewById(R.id.header_zone_science);
        zoneContent = findViewById(R.id.content_zone_science);
        zoneIndicator = findViewById(R.id.tv_expand_indicator_zone);
        comparisonHeader = findViewById(R.id.header_comparison);
        comparisonContent = findViewById(R.id.content_comparison);
        comparisonIndicator = findViewById(R.id.tv_expand_indicator_comp);
        referencesHeader = findViewById(R.id.header_references);
        referencesContent = findViewById(R.id.content_references);
        referencesIndicator = findViewById(R.id.tv_expand_indicator_ref);

        saveButton = findViewById(R.id.btn_save);

        // Created before setupListeners registers a BanisterTaskRunner on it, and before
        // rebuildChart, whose createModel asks it for the current profile.
        manualProfileController = new FragmentHolder(this);
        manualProfileNote = findViewById(R.id.tv_manual_profile_note);

        // Every view lookup above must come before these calls, which dereference the fields
        // directly.
        setupCollapsibleSections();
        setupCollapsibleControlSections();

        // Queued with index 0 and not awaited. rebuildChart and updateThresholdLabels below run at
        // once with whatever the sliders hold, so the preview is filled even while the task is
        // pending.
        AppExecutors.getInstance().executor.execute(new BanisterTaskRunner(this, 0));
        setupSliders();
        setupListeners();
        rebuildChart();
        updateThresholdLabels();
    }

    private void setupCollapsibleControlSections() {
        bindToggle(R.id.header_global_params, R.id.content_global_params,
                R.id.tv_expand_indicator_global_params);
        bindToggle(R.id.header_banister_specific, R.id.content_banister_specific,
                R.id.tv_expand_indicator_banister_specific);
        bindToggle(R.id.header_test_hr, R.id.content_test_hr,
                R.id.tv_expand_indicator_test_hr);
        bindToggle(R.id.header_threshold, R.id.content_threshold,
                R.id.tv_expand_indicator_threshold);
        bindToggle(R.id.header_quick_facts, R.id.content_quick_facts,
                R.id.tv_expand_indicator_quick_facts);
    }

    private void bindToggle(int headerId, int contentId, int indicatorId) {
        View header = findViewById(headerId);
        View content = findViewById(contentId);
        TextView indicator = findViewById(indicatorId);
        // A missing header or content leaves that section without a toggle instead of crashing; a
        // missing indicator is still passed on as null.
        if (header != null && content != null) {
            header.setOnClickListener(new VisibilityToggleListener(content, indicator, 1));
        }
    }

    private void setupCollapsibleSections() {
        // Indices 2 to 5 select the section; 0 and 1 are taken by the sex-default and save buttons
        // in setupListeners, so both methods share one index space.
        whyHeader.setOnClickListener(new BanisterClickListener(this, 2));
        zoneHeader.setOnClickListener(new BanisterClickListener(this, 3));
        comparisonHeader.setOnClickListener(new BanisterClickListener(this, 4));
        referencesHeader.setOnClickListener(new BanisterClickListener(this, 5));
    }


    private void setupSliders() {
        // The shared listener tells sliders apart by index: 0 resting rate, 1 maximum rate, 2
        // fitness, 3 b, 4 test rate.
        hrRestSlider.addOnChangeListener(new BanisterSliderListener(this, 0));
        hrMaxSlider.addOnChangeListener(new BanisterSliderListener(this, 1));
        fitnessSlider.addOnChangeListener(new BanisterSliderListener(this, 2));
        bSlider.addOnChangeListener(new BanisterSliderListener(this, 3));
        testHrSlider.addOnChangeListener(new BanisterSliderListener(this, 4));
    }

    private void updateFitness(float v) {
        fitnessValue.setText((int) v + " ml/kg/min");
        double[] ab = AppUtil.interpolateTrimpCurve((int) v);
        aValue.setText("a: " + loadFormat.format(ab[0]));
    }


    private void setupListeners() {
        useSexDefaultButton.setOnClickListener(new BanisterClickListener(this, 0));

        // Both refresh on a threshold change, because the chart's touchedIndex and the label text
        // both come from the selected key.
        thresholdGroup.setOnCheckedChangeListener((group, checkedId) -> {
            rebuildChart();
            updateThresholdLabels();
        });

        // A new lactate model redraws the chart and the test readout.
        manualProfileController.addListener(new BanisterTaskRunner(this, 1));
        // Save writes on the background executor, then closes the screen with RESULT_OK.
        saveButton.setOnClickListener(new BanisterClickListener(this, 1));
    }

    // Clamps b to [1.5, 2.5], snaps it to the slider's 0.01 step and shows it without triggering a chart rebuild
    void setBValue(double requested) {
        // Example: 2.347 is inside the range, (2.347 − 1.5) / 0.01 = 84.7 rounds to 85, giving
        // 2.35; 3.0 clamps to 2.5 and stays there.
        double clamped = Math.min(Math.max(requested, 1.5), 2.5);
        double snapped = Math.round((clamped - 1.5) / 0.01) * 0.01 + 1.5;
        suppressSliderEvents = true;
        try {
            bSlider.setValue((float) snapped);
            bValue.setText(loadFormat.format(snapped));
        } finally {
            suppressSliderEvents = false;
        }
    }

    public void updateThresholdLabels() {
        // Slider values are truncated to whole bpm before labelling.
        int rh = (int) hrRestSlider.getValue();
        int mh = (int) hrMaxSlider.getValue();
        // Every radio label is recomputed from the current resting and maximum rates, so this has
        // to be called after either slider changes for the labels to stay current.
        thresholdHrrestRadio.setText(AppUtils.describeZone(rh, mh, "hrrest"));
        thresholdHrmax50Radio.setText(AppUtils.describeZone(rh, mh, "50_hrmax"));
        thresholdHrr30Radio.setText(AppUtils.describeZone(rh, mh, "30_hrr"));
        thresholdHrr45Radio.setText(AppUtils.describeZone(rh, mh, "45_hrr"));
        thresholdHrr50Radio.setText(AppUtils.describeZone(rh, mh, "50_hrr"));
        // The shown threshold and the note both follow the checked radio; the key is read twice,
        // but nothing changes between the two calls.
        int thr = zones.ThresholdCalculator.threshold(rh, mh, getSelectedThresholdKey());
        String key = getSelectedThresholdKey();
        thresholdValue.setText("Current threshold: " + thr + " bpm");
        String desc = AppUtils.getZoneDescription(key);
        // When AppUtils has no description for the key, it returns null and the fixed text is
        // shown instead.
        thresholdNote.setText(desc != null ? desc : "Based on Banister's original TRIMP formulation (1991). "
                + "This is the most sensitive option—if you wear your device 24/7, it will count all daily activities.");
    }

    void updateTestHrRange() {
        // Keeps the test slider's range equal to [resting, maximum]. With resting 60 and maximum
        // 190, a current value of 55 moves to 60 and 200 moves to 190, each followed by a load
        // refresh; an in-range value is left alone and its load is not recomputed here.
        int rh = (int) hrRestSlider.getValue();
        int mh = (int) hrMaxSlider.getValue();
        testHrSlider.setValueFrom(rh);
        testHrSlider.setValueTo(mh);
        int cur = (int) testHrSlider.getValue();
        if (cur < rh) { testHrSlider.setValue(rh); updateTestLoad(rh); }
        else if (cur > mh) { testHrSlider.setValue(mh); updateTestLoad(mh); }
    }

    public void rebuildChart() {
        // The old chart view is discarded and a new one built each time, so no chart state carries
        // over between rebuilds.
        chartContainer.removeAllViews();
        chartView = new TrainingLoadChart(this);
        boolean female = "female".equals(settings.getGender());
        ZoneChartState config = new ZoneChartState();
        config.method = TrimpMethod.BANISTER;
        // Config fields are filled under their own names: dayCount gets the resting rate,
        // visibleStartOffset the maximum rate, selectedIndex the test rate, zoneHeight the fitness
        // value and offset the b value.
        config.dayCount = (int) hrRestSlider.getValue();
        config.visibleStartOffset = (int) hrMaxSlider.getValue();
        boolean manualPhysiologicalEnabled = settings.isManualProfileEnabled();
        int manualThreshold = settings.getEffectiveVt2();
        // The manual VT2 is used only when the manual profile is on and VT2 is positive; otherwise
        // AppUtil.computeBpm of fitness and maximum rate is used. zoneCount follows the same test,
        // taking VT1 or 0.
        config.visibleEndOffset = manualPhysiologicalEnabled && manualThreshold > 0
                ? manualThreshold
                : AppUtil.computeBpm(fitnessSlider.getValue(), (int) hrMaxSlider.getValue());
        config.zoneCount = manualPhysiologicalEnabled && manualThreshold > 0
                ? settings.getEffectiveVt1()
                : 0;
        config.zoneHeight = fitnessSlider.getValue();
        config.selectedIndex = (int) testHrSlider.getValue();
        config.dirty = female;
        // Banister's sex-specific weighting coefficient
        config.scale = female ? 0.86 : 0.64;
        config.offset = bSlider.getValue();
        // Passed as stored, with no length check here, unlike createModel, which only uses a
        // profile of exactly four values.
        config.values = settings.getManualLactateProfile();
        config.touchedIndex = zones.ThresholdCalculator.threshold((int) hrRestSlider.getValue(), (int) hrMaxSlider.getValue(), getSelectedThresholdKey());
        boolean manualZonesEnabled = settings.isManualProfileEnabled();
        // With the profile off, both zones are 0; unlike the test above, a non-positive VT2 is
        // still passed through when the profile is on.
        int manualZone1 = manualZonesEnabled ? settings.getEffectiveVt1() : 0;
        int manualZone2 = manualZonesEnabled ? settings.getEffectiveVt2() : 0;
        int[] rangeBounds = DateUtils2.zoneBounds(manualZone1, manualZone2, config.visibleEndOffset, female);
        config.firstIndex = rangeBounds[0];
        config.lastIndex = rangeBounds[1];
        // Built from the same inputs as the test readout, so the chart and the readout agree.
        config.renderer = createModel();
        chartView.setConfig(config);
        chartContainer.addView(chartView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    void updateTestLoad(int testHr) {
        int rh = (int) hrRestSlider.getValue();
        int mh = (int) hrMaxSlider.getValue();
        boolean female = "female".equals(settings.getGender());
        // Same sex factors as rebuildChart's scale, so the two have to change together.
        double tannerPeak = female ? 0.86 : 0.64;
        double b = bSlider.getValue();
        double reserve = testHr - rh;
        double total = mh - rh;
        // Fraction of heart-rate reserve. With resting 60, maximum 190 and test 125, frac = 65/130
        // = 0.5; for a male profile with b = 1.92, load = 0.64 × 0.5 × e^0.96 ≈ 0.836, shown as
        // 0.84. Because these are doubles, equal resting and maximum rates give NaN or infinity
        // rather than an exception.
        double frac = reserve / total;
        double load = tannerPeak * frac * Math.exp(b * frac);
        // A new model is built on each call rather than reusing the chart's.
        double lactate = createModel().lactateAt(testHr);
        testLoadText.setText("Load: " + loadFormat.format(load));
        testLactateText.setText("Lactate: " + lactateFormat.format(lactate) + " mM");
    }

    private TrimpModel createModel() {
        int rh = (int) hrRestSlider.getValue();
        int mh = (int) hrMaxSlider.getValue();
        int fitness = (int) fitnessSlider.getValue();
        boolean manualPhysiologicalEnabled = settings.isManualProfileEnabled();
        int manualThreshold = settings.getEffectiveVt2();
        // The manual VT2 wins only when the manual profile is on and VT2 is positive; in every
        // other case vt1 is 0.
        int vt = manualPhysiologicalEnabled && manualThreshold > 0 ? manualThreshold : AppUtil.computeBpm(fitness, mh);
        int vt1 = manualPhysiologicalEnabled && manualThreshold > 0 ? settings.getEffectiveVt1() : 0;
        double[] manualValues = settings.getManualLactateProfile();
        double vt1Prime = 0, alpha = 0, beta = 0, lt = vt;
        // A stored lactate profile is used whenever it has exactly four values, whatever the
        // manual-profile switch says; its order is alpha, beta, lt, vt1Prime.
        if (manualValues != null && manualValues.length == 4) {
            alpha = manualValues[0];
            beta = manualValues[1];
            lt = manualValues[2];
            vt1Prime = manualValues[3];
        } else {
            // Fallback for a null or wrong-length profile: the interpolated curve supplies alpha,
            // lt and vt1Prime from elements 0 to 2, and beta stays 0.
            double[] ab = AppUtil.interpolateTrimpCurve(fitness);
            alpha = ab[0];
            lt = ab[1];
            vt1Prime = ab[2];
        }
        return TrimpModel.create(manualProfileController.getProfile(), rh, vt, vt1, mh,
                alpha, beta, lt, vt1Prime);
    }

    String getSelectedThresholdKey() {
        // Checked in a fixed order; "hrrest" is returned when none of the other four is checked,
        // including when no radio is checked at all.
        if (thresholdHrmax50Radio.isChecked()) return "50_hrmax";
        if (thresholdHrr50Radio.isChecked()) return "50_hrr";
        if (thresholdHrr30Radio.isChecked()) return "30_hrr";
        if (thresholdHrr45Radio.isChecked()) return "45_hrr";
        return "hrrest";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is handled as a back press; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) { onBackPressed(); return true; }
        return super.onOptionsItemSelected(item);
    }
}
