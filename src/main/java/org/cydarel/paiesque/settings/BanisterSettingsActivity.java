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
import app.ranges.DateUtils2;
import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.R;

/**
 * Settings screen for the Banister TRIMP parameters: rest and max HR, fitness (ml/kg/min),
 * exponent b and the intensity-threshold method. It also shows a live chart and a test-HR load and
 * lactate readout.
 */
public class BanisterSettingsActivity extends AppCompatActivity {

    private SettingsStore settings;

    // Slider References
    private Slider hrRestSlider, hrMaxSlider, fitnessSlider, bSlider, testHrSlider;
    private TextView aValue, bValue, bSexHint;
    private TextView hrRestValue, hrMaxValue, fitnessValue;
    private TextView testLoadText, testLactateText;
    private LinearLayout chartContainer;

    // Threshold UI
    private RadioGroup thresholdGroup;
    private RadioButton thresholdHrrestRadio;
    private RadioButton thresholdHrmax50Radio;
    private RadioButton thresholdHrr50Radio;
    private RadioButton thresholdHrr30Radio;
    private RadioButton thresholdHrr45Radio;
    private TextView thresholdValue, thresholdNote;
    private Button useSexDefaultButton;

    // Chart
    private TrainingLoadChart chartView;

    // Manual Physiological Profile UI
    private FragmentHolder manualProfileController;
    private TextView manualProfileNote;

    // Collapsible Section UI
    private LinearLayout whyHeader, whyContent, zoneHeader, zoneContent;
    private LinearLayout comparisonHeader, comparisonContent, referencesHeader, referencesContent;
    private TextView whyIndicator, zoneIndicator, comparisonIndicator, referencesIndicator;

    private Button saveButton;

    // Formatters
    private final DecimalFormat lactateFormat = new DecimalFormat("#0.0");
    private final DecimalFormat loadFormat = new DecimalFormat("#0.00");
    private final DecimalFormat intFormat = new DecimalFormat("#0");
    /**
     * True only while setBValue writes the b slider. The b listener then skips its label update
     * and chart rebuild.
     */
    private boolean suppressSliderEvents = false;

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

        manualProfileController = new FragmentHolder(this);
        manualProfileNote = findViewById(R.id.tv_manual_profile_note);

        setupCollapsibleSections();
        setupCollapsibleControlSections();

        // The posted UI part of the load runs after onCreate returns. Until then, the chart and
        // threshold labels built below reflect the layout's initial slider values, and the load
        // redraws them.
        AppExecutors.getInstance().executor.execute(this::loadSavedSettings);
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
        // Missing sections are skipped without error. The indicator is passed through even when it
        // is null.
        if (header != null && content != null) {
            header.setOnClickListener(new VisibilityToggleListener(content, indicator, 1));
        }
    }

    private void setupCollapsibleSections() {
        whyHeader.setOnClickListener(v -> {
            boolean isVisible = whyContent.getVisibility() == View.VISIBLE;
            whyContent.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            whyIndicator.setText(isVisible ? "▼" : "▲");
        });
        zoneHeader.setOnClickListener(v -> {
            boolean isVisible = zoneContent.getVisibility() == View.VISIBLE;
            zoneContent.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            zoneIndicator.setText(isVisible ? "▼" : "▲");
        });
        comparisonHeader.setOnClickListener(v -> {
            boolean isVisible = comparisonContent.getVisibility() == View.VISIBLE;
            comparisonContent.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            comparisonIndicator.setText(isVisible ? "▼" : "▲");
        });
        referencesHeader.setOnClickListener(v -> {
            boolean isVisible = referencesContent.getVisibility() == View.VISIBLE;
            referencesContent.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            referencesIndicator.setText(isVisible ? "▼" : "▲");
        });
    }


    private void setupSliders() {
        // updateTestHrRange runs before rebuildChart because the chart reads the test-HR slider,
        // which may need clamping into the new range first.
        hrRestSlider.addOnChangeListener((s, v, b) -> {
            hrRestValue.setText((int) v + " bpm");
            updateThresholdLabels();
            updateTestHrRange();
            rebuildChart();
        });
        hrMaxSlider.addOnChangeListener((s, v, b) -> {
            hrMaxValue.setText((int) v + " bpm");
            updateThresholdLabels();
            updateTestHrRange();
            rebuildChart();
        });
        fitnessSlider.addOnChangeListener((s, v, b) -> {
            updateFitness(v);
            rebuildChart();
        });
        // When suppressed, setBValue writes the label itself and its caller decides whether to
        // rebuild.
        bSlider.addOnChangeListener((s, v, b) -> {
            if (!suppressSliderEvents) {
                bValue.setText(loadFormat.format(v));
                rebuildChart();
            }
        });
        // Only the test readout is refreshed here; the chart is not rebuilt.
        testHrSlider.addOnChangeListener((s, v, b) -> updateTestLoad((int) v));
    }

    private void updateFitness(float v) {
        fitnessValue.setText((int) v + " ml/kg/min");
        // Only index 0 is shown as "a". createModel reads indices 0–2 of the same result.
        double[] ab = AppUtil.interpolateTrimpCurve((int) v);
        aValue.setText("a: " + loadFormat.format(ab[0]));
    }


    private void setupListeners() {
        useSexDefaultButton.setOnClickListener(v -> {
            // "female" gets 1.67; any other value, including unset, gets 1.92. setBValue
            // suppresses the slider listener, so the chart is rebuilt explicitly.
            setBValue("female".equals(settings.getGender()) ? 1.67 : 1.92);
            rebuildChart();
        });

        thresholdGroup.setOnCheckedChangeListener((group, checkedId) -> {
            rebuildChart();
            updateThresholdLabels();
        });

        // Reloads every field from the store, which replaces any unsaved slider edits on screen.
        manualProfileController.addListener(() -> AppExecutors.getInstance().executor.execute(this::loadSavedSettings));
        saveButton.setOnClickListener(v -> saveSettings());
    }

    // Clamps b to [1.5, 2.5], snaps it to the slider's 0.01 step and shows it without triggering a chart rebuild
    private void setBValue(double requested) {
        double clamped = Math.min(Math.max(requested, 1.5), 2.5);
        // Snapping is done on the offset from 1.5 so the result lies on the slider's grid. For
        // example, 1.924 gives 42.4 steps, which rounds to 42 and yields 1.92; 3.0 is first
        // clamped to 2.5.
        double snapped = Math.round((clamped - 1.5) / 0.01) * 0.01 + 1.5;
        // The finally block clears the flag even if setValue throws, so later b changes still
        // rebuild the chart.
        suppressSliderEvents = true;
        try {
            bSlider.setValue((float) snapped);
            bValue.setText(loadFormat.format(snapped));
        } finally {
            suppressSliderEvents = false;
        }
    }

    private void loadSavedSettings() {
        final int hrRest = settings.getRestingHeartRate();
        final int hrMax = settings.getHrMaxManualValue();
        final int fitness = settings.getFitness();
        // Store reads happen here on the worker thread; only the results are passed to the UI
        // block.
        final double b = settings.getBanisterB();
        final String thresholdKey = settings.getTrimpThresholdMethod1();

        runOnUiThread(() -> {
            hrRestSlider.setValue(hrRest);
            hrRestValue.setText(hrRest + " bpm");
            hrMaxSlider.setValue(hrMax);
            hrMaxValue.setText(hrMax + " bpm");
            fitnessSlider.setValue(fitness);
            fitnessValue.setText(fitness + " ml/kg/min");
            double[] ab = AppUtil.interpolateTrimpCurve(fitness);
            aValue.setText("a: " + loadFormat.format(ab[0]));
            // Going through setBValue clamps and snaps a stored b that lies outside [1.5, 2.5] or
            // off the 0.01 grid before it reaches the slider.
            setBValue(b);
            // An unrecognised key, as well as "hrrest", selects the resting-HR option.
            switch (thresholdKey) {
                case "50_hrmax": thresholdHrmax50Radio.setChecked(true); break;
                case "50_hrr": thresholdHrr50Radio.setChecked(true); break;
                case "30_hrr": thresholdHrr30Radio.setChecked(true); break;
                case "45_hrr": thresholdHrr45Radio.setChecked(true); break;
                default: thresholdHrrestRadio.setChecked(true); break;
            }
            bSexHint.setText("Sex-tuned defaults: Male b=1.92, Female b=1.67");
            updateThresholdLabels();
            updateTestHrRange();
            rebuildChart();
        });
    }

    private void updateThresholdLabels() {
        int rh = (int) hrRestSlider.getValue();
        int mh = (int) hrMaxSlider.getValue();
        thresholdHrrestRadio.setText(AppUtils.describeZone(rh, mh, "hrrest"));
        thresholdHrmax50Radio.setText(AppUtils.describeZone(rh, mh, "50_hrmax"));
        thresholdHrr30Radio.setText(AppUtils.describeZone(rh, mh, "30_hrr"));
        thresholdHrr45Radio.setText(AppUtils.describeZone(rh, mh, "45_hrr"));
        thresholdHrr50Radio.setText(AppUtils.describeZone(rh, mh, "50_hrr"));
        int thr = AppUtils.zoneThreshold(rh, mh, getSelectedThresholdKey());
        String key = getSelectedThresholdKey();
        thresholdValue.setText("Current threshold: " + thr + " bpm");
        String desc = AppUtils.getZoneDescription(key);
        // When AppUtils has no description for the key, fixed text is shown instead.
        thresholdNote.setText(desc != null ? desc : "Based on Banister's original TRIMP formulation (1991). "
                + "This is the most sensitive option—if you wear your device 24/7, it will count all daily activities.");
    }

    /**
     * The test-HR slider always spans [rest, max]. A value that falls outside the new range is
     * pulled to the nearer end and the readout is refreshed; a value already inside is left alone.
     */
    private void updateTestHrRange() {
        int rh = (int) hrRestSlider.getValue();
        int mh = (int) hrMaxSlider.getValue();
        testHrSlider.setValueFrom(rh);
        testHrSlider.setValueTo(mh);
        int cur = (int) testHrSlider.getValue();
        if (cur < rh) { testHrSlider.setValue(rh); updateTestLoad(rh); }
        else if (cur > mh) { testHrSlider.setValue(mh); updateTestLoad(mh); }
    }

    private void rebuildChart() {
        // Each rebuild discards the previous chart view and creates a new one from the current
        // slider values.
        chartContainer.removeAllViews();
        chartView = new TrainingLoadChart(this);
        boolean female = "female".equals(settings.getGender());
        ZoneChartState config = new ZoneChartState();
        config.method = TrimpMethod.BANISTER;
        config.dayCount = (int) hrRestSlider.getValue();
        config.visibleStartOffset = (int) hrMaxSlider.getValue();
        boolean manualPhysiologicalEnabled = settings.isManualProfileEnabled();
        int manualThreshold = settings.getEffectiveVt2();
        // The manual VT2 is used only when manual mode is on and the value is positive. Otherwise
        // the threshold is computed from fitness and max HR, and VT1 falls back to 0.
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
        config.values = settings.getManualLactateProfile();
        config.touchedIndex = AppUtils.zoneThreshold((int) hrRestSlider.getValue(), (int) hrMaxSlider.getValue(), getSelectedThresholdKey());
        boolean manualZonesEnabled = settings.isManualProfileEnabled();
        // Unlike the threshold above, these bounds take the manual zones whenever manual mode is
        // on, even if VT2 is 0.
        int manualZone1 = manualZonesEnabled ? settings.getEffectiveVt1() : 0;
        int manualZone2 = manualZonesEnabled ? settings.getEffectiveVt2() : 0;
        int[] rangeBounds = DateUtils2.computeBounds(manualZone1, manualZone2, config.visibleEndOffset, female);
        config.firstIndex = rangeBounds[0];
        config.lastIndex = rangeBounds[1];
        config.renderer = createModel();
        chartView.setConfig(config);
        chartContainer.addView(chartView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * load = k·f·e^(b·f), where f = (HR − rest)/(max − rest) and k = 0.86 for female, otherwise
     * 0.64. For example, rest 60, max 180 and HR 120 give f = 0.5. With b = 1.92: 0.64·0.5·e^0.96
     * ≈ 0.84.
     */
    private void updateTestLoad(int testHr) {
        int rh = (int) hrRestSlider.getValue();
        int mh = (int) hrMaxSlider.getValue();
        boolean female = "female".equals(settings.getGender());
        double tannerPeak = female ? 0.86 : 0.64;
        double b = bSlider.getValue();
        double reserve = testHr - rh;
        double total = mh - rh;
        double frac = reserve / total;
        double load = tannerPeak * frac * Math.exp(b * frac);
        // The lactate model is rebuilt from the current sliders on every call.
        double lactate = createModel().lactateAt(testHr);
        testLoadText.setText("Load: " + loadFormat.format(load));
        testLactateText.setText("Lactate: " + lactateFormat.format(lactate) + " mM");
    }

    /**
     * A manual values array is used only when it has exactly 4 entries, in the order alpha, beta,
     * LT, VT1′. Otherwise alpha, LT and VT1′ come from the fitness curve and beta stays 0.
     */
    private TrimpModel createModel() {
        int rh = (int) hrRestSlider.getValue();
        int mh = (int) hrMaxSlider.getValue();
        int fitness = (int) fitnessSlider.getValue();
        boolean manualPhysiologicalEnabled = settings.isManualProfileEnabled();
        int manualThreshold = settings.getEffectiveVt2();
        int vt = manualPhysiologicalEnabled && manualThreshold > 0 ? manualThreshold : AppUtil.computeBpm(fitness, mh);
        int vt1 = manualPhysiologicalEnabled && manualThreshold > 0 ? settings.getEffectiveVt1() : 0;
        double[] manualValues = settings.getManualLactateProfile();
        double vt1Prime = 0, alpha = 0, beta = 0, lt = vt;
        if (manualValues != null && manualValues.length == 4) {
            alpha = manualValues[0];
            beta = manualValues[1];
            lt = manualValues[2];
            vt1Prime = manualValues[3];
        } else {
            double[] ab = AppUtil.interpolateTrimpCurve(fitness);
            alpha = ab[0];
            lt = ab[1];
            vt1Prime = ab[2];
        }
        return TrimpModel.create(manualProfileController.getProfile(), rh, vt, vt1, mh,
                alpha, beta, lt, vt1Prime);
    }

    private void saveSettings() {
        int newRestHr = (int) hrRestSlider.getValue();
        int newMaxHr = (int) hrMaxSlider.getValue();
        int newVO2max = (int) fitnessSlider.getValue();
        double newB = bSlider.getValue();
        String thresholdKey = getSelectedThresholdKey();

        // Slider values were read above on the main thread. The store writes run on the executor,
        // and the screen closes only after all of them have returned.
        AppExecutors.getInstance().executor.execute(() -> {
            settings.setRestingHeartRate(newRestHr);
            settings.setHrMaxManualValue(newMaxHr);
            settings.setFitness(newVO2max);
            settings.setBanisterB(newB);
            settings.setHrThresholdMethod(thresholdKey);
            runOnUiThread(() -> {
                Toast.makeText(this, "Parameters saved.", Toast.LENGTH_SHORT).show();
                finish();
            });
        });
    }

    /**
     * The first checked option in this order wins. With none checked, "hrrest" is returned,
     * matching the load fallback.
     */
    private String getSelectedThresholdKey() {
        if (thresholdHrmax50Radio.isChecked()) return "50_hrmax";
        if (thresholdHrr50Radio.isChecked()) return "50_hrr";
        if (thresholdHrr30Radio.isChecked()) return "30_hrr";
        if (thresholdHrr45Radio.isChecked()) return "45_hrr";
        return "hrrest";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) { onBackPressed(); return true; }
        return super.onOptionsItemSelected(item);
    }
}
