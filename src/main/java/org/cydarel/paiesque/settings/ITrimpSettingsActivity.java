/*
 * Builds a settings screen that turns heart-rate sliders, a fitness slider, a threshold radio
 * choice and stored settings into a training-load chart and a test-heart-rate preview. onCreate
 * binds the views, wires the click, slider and radio listeners, submits a background task,
 * registers a callback on the profile holder, and then draws the chart and threshold texts once
 * from the sliders' starting values. rebuildChart replaces the chart with one built from a fresh
 * ZoneChartState. buildConfig produces the TrimpModel that both the chart and updateTestLoad use.
 * syncTestHrRange keeps the test slider between the rest and max slider values.
 */
package org.cydarel.paiesque.settings;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.slider.Slider;

import java.text.DecimalFormat;

import app.chart2.TrainingLoadChart;
import app.chart2.TrimpMethod;
import app.chart2.ZoneChartState;
import app.core.SettingsStore;
import app.zones.DateUtils2;
import app.device.ExpFit;
import app.device.VisibilityToggleListener;
import app.concurrent.AppExecutors;
import app.healthconnect.AppUtils;
import intensity.TrimpCalculator;
import app.listeners2.RadioGroupListener;
import app.trimp.TrimpModel;
import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.R;
import app.profile.FragmentHolder;
import app.util.AppUtil;

/**
 * Lets the user adjust the iTRIMP parameters (HR rest, HR max, fitness level, threshold strategy)
 * and previews the resulting load curve, test load and lactate values.
 */
public class ITrimpSettingsActivity extends AppCompatActivity {

    public static final int ZERO = 0;

    public Slider hrRestSlider;
    public TextView hrRestValue;
    public Slider hrMaxSlider;
    public TextView hrMaxValue;
    public Slider fitnessSlider;
    public TextView fitnessValue;

    public RadioGroup thresholdGroup;
    public RadioButton hrRestRadio, hrMax50Radio, hrr50Radio, hrr30Radio, hrr45Radio;
    public TextView thresholdValueText, thresholdNoteText;

    public Slider testHrSlider;
    public TextView testLoadText, testLactateText;

    public LinearLayout chartContainer;

    public LinearLayout whyFormulaHeader, whyFormulaContent;
    public TextView whyIndicator;
    public LinearLayout zoneScienceHeader, zoneScienceContent;
    public TextView zoneIndicator;
    public LinearLayout comparisonHeader, comparisonContent;
    public TextView comparisonIndicator;
    public LinearLayout referencesHeader, referencesContent;
    public TextView referencesIndicator;
    public TrainingLoadChart chartView;
    public Button saveButton;

    /**
     * "#0.0" prints one decimal with at least one integer digit (3.14159 becomes "3.1"), and
     * "#0.00" prints two (2.5 becomes "2.50"); both are used only for the preview texts.
     */
    public final DecimalFormat oneDecimalFormat = new DecimalFormat("#0.0");
    public final DecimalFormat twoDecimalFormat = new DecimalFormat("#0.00");

    public SettingsStore settings;
    public FragmentHolder profileStore;
    public TextView manualProfileNote;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itrimp_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("iTRIMP Settings");
        }

        // The cast throws ClassCastException if the application's settingsManager is not a
        // SettingsStore; every later read of stored profile values goes through this field.
        settings = (SettingsStore) ((PaiesqueApplication) getApplication()).dataManager.settingsManager;

        hrRestSlider = findViewById(R.id.slider_hr_rest);
        hrRestValue = findViewById(R.id.tv_hr_rest_value);
        hrMaxSlider = findViewById(R.id.slider_hr_max);
        hrMaxValue = findViewById(R.id.tv_hr_max_value);
        fitnessSlider = findViewById(R.id.slider_fitness);
        fitnessValue = findViewById(R.id.tv_fitness_value);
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
        whyFormulaHeader = findViewById(R.id.header_why_formula);
        whyFormulaContent = findViewById(R.id.content_why_formula);
        whyIndicator = findViewById(R.id.tv_expand_indicator_why);
        zoneScienceHeader = findViewById(R.id.header_zone_science);
        zoneScienceContent = findViewById(R.id.content_zone_science);
        zoneIndicator = findViewById(R.id.tv_expand_indicator_zone);
        comparisonHeader = findViewById(R.id.header_comparison);
        comparisonContent = findViewById(R.id.content_comparison);
        comparisonIndicator = findViewById(R.id.tv_expand_indicator_comp);
        referencesHeader = findViewById(R.id.header_references);
        referencesContent = findViewById(R.id.content_references);
        referencesIndicator = findViewById(R.id.tv_expand_indicator_ref);
        saveButton = findViewById(R.id.btn_save);
        // The holder's getProfile() result is passed to TrimpModel.create in buildConfig, so it
        // must exist before the first rebuildChart call below.
        profileStore = new FragmentHolder(this);
        manualProfileNote = findViewById(R.id.tv_manual_profile_note);

        // Manual physiological coefficient expandable
        View bCoefficientHeader = findViewById(R.id.header_b_coefficient);
        LinearLayout bCoefficientContent = findViewById(R.id.content_b_coefficient);
        TextView bCoefficientIndicator = findViewById(R.id.tv_expand_indicator_b);
        bCoefficientHeader.setOnClickListener(new ExpandToggleListener2(bCoefficientContent, bCoefficientIndicator, 1));

        // One listener class serves several headers and the save button; the integer passed with
        // the activity selects which action it runs.
        whyFormulaHeader.setOnClickListener(new ToggleClickListener(this, 4));
        zoneScienceHeader.setOnClickListener(new ToggleClickListener(this, 0));
        comparisonHeader.setOnClickListener(new ToggleClickListener(this, 1));
        referencesHeader.setOnClickListener(new ToggleClickListener(this, 2));

        // Collapsible sections
        bindExpandable(R.id.header_global_params, R.id.content_global_params, R.id.tv_expand_indicator_global_params);
        bindExpandable(R.id.header_itrimp_specific, R.id.content_itrimp_specific, R.id.tv_expand_indicator_itrimp_specific);
        bindExpandable(R.id.header_test_hr, R.id.content_test_hr, R.id.tv_expand_indicator_test_hr);
        bindExpandable(R.id.header_threshold, R.id.content_threshold, R.id.tv_expand_indicator_threshold);
        bindExpandable(R.id.header_quick_facts, R.id.content_quick_facts, R.id.tv_expand_indicator_quick_facts);

        // The task runs on the shared executor, off the UI thread; onCreate does not wait for it,
        // so the chart below is first drawn from the sliders' layout values.
        AppExecutors.getInstance().executor.execute(new TrimpSettingsRunnable(this, 1));

        // One listener class serves all four sliders; the index 0–3 tells it which slider fired.
        hrRestSlider.addOnChangeListener(new TrimpSliderListener(this, 0));
        hrMaxSlider.addOnChangeListener(new TrimpSliderListener(this, 1));
        fitnessSlider.addOnChangeListener(new TrimpSliderListener(this, 2));
        testHrSlider.addOnChangeListener(new TrimpSliderListener(this, 3));

        thresholdGroup.setOnCheckedChangeListener(new RadioGroupListener(5, this));

        profileStore.addListener(new TrimpSettingsRunnable(this, 2));

        saveButton.setOnClickListener(new ToggleClickListener(this, 3));

        // The chart and the threshold texts both read the current slider and radio state, so both
        // are built once here after every view is bound.
        rebuildChart();
        updateThresholdTexts();
    }

    /**
     * If the header or content id is missing, nothing is bound and no error is raised; a missing
     * indicator is passed on as null.
     */
    public final void bindExpandable(int headerId, int contentId, int indicatorId) {
        View header = findViewById(headerId);
        View content = findViewById(contentId);
        TextView indicator = findViewById(indicatorId);
        if (header != null && content != null) {
            header.setOnClickListener(new VisibilityToggleListener(content, indicator, 2));
        }
    }

    public final void rebuildChart() {
        // Old views are removed first so the container holds only the newly built chart, however
        // many times this runs.
        chartContainer.removeAllViews();
        chartView = new TrainingLoadChart(this);
        ZoneChartState config = new ZoneChartState();
        config.method = TrimpMethod.ITRIMP;

        // The state fields are reused as carriers: dayCount takes the resting HR and
        // visibleStartOffset the max HR, both truncated from the slider floats.
        int hrRest = (int) hrRestSlider.getValue();
        config.dayCount = hrRest;
        int hrMax = (int) hrMaxSlider.getValue();
        config.visibleStartOffset = hrMax;

        boolean hasManualProfile = settings.isManualProfileEnabled();
        int storedVt2 = settings.getEffectiveVt2();
        // The stored VT2 is used only when the manual profile is enabled and VT2 is positive; for
        // example, manual on with VT2 = 0 falls back to the value computed from fitness and max
        // HR.
        int startBpm = (hasManualProfile && storedVt2 > 0)
                ? storedVt2
                : AppUtil.computeBpm(fitnessSlider.getValue(), hrMax);
        config.visibleEndOffset = startBpm;

        // VT1 is passed only under the same condition as VT2 above, otherwise it stays 0.
        int s_vt1 = 0;
        if (hasManualProfile && storedVt2 > 0) {
            s_vt1 = settings.getEffectiveVt1();
        }
        config.zoneCount = s_vt1;

        config.zoneHeight = fitnessSlider.getValue();
        config.selectedIndex = (int) testHrSlider.getValue();

        // Calling equals on the literal keeps a null gender from throwing; null or any other value
        // gives false.
        config.dirty = "female".equals(settings.getGender());

        int labRest = hrRest;
        int labMax = hrMax;
        SettingsStore s = settings;
        // The lab profile may be null; it is handed to the chart as is, whereas updateTestLoad
        // checks for null before using it.
        ExpFit lab = TrimpCalculator.buildLabProfile(labRest, labMax, s);
        config.dataSeries = lab;

        config.values = settings.getManualLactateProfile();

        String thresholdKey = selectedThresholdKey();
        int thresholdBpm = zones.ThresholdCalculator.threshold((int) hrRestSlider.getValue(), (int) hrMaxSlider.getValue(), thresholdKey);
        config.touchedIndex = thresholdBpm;

        // Unlike startBpm, the bands use manual VT1 and VT2 whenever the manual profile is on,
        // even if VT2 is 0; for example, manual on with VT2 = 0 calls zoneBounds with (vt1, 0,
        // computedBpm, gender flag).
        boolean manual = settings.isManualProfileEnabled();
        int manualVt1 = manual ? settings.getEffectiveVt1() : 0;
        int manualVt2 = manual ? settings.getEffectiveVt2() : 0;
        int[] bands = DateUtils2.zoneBounds(manualVt1, manualVt2, config.visibleEndOffset, config.dirty);
        // Only the first two entries of the returned array are read, so it must hold at least two.
        config.firstIndex = bands[0];
        config.lastIndex = bands[1];

        // buildConfig reads the sliders again, so the renderer matches the values placed in the
        // state above.
        config.renderer = buildConfig();

        chartView.setConfig(config);
        chartContainer.addView(chartView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public final void syncTestHrRange() {
        int hrRest = (int) hrRestSlider.getValue();
        int hrMax = (int) hrMaxSlider.getValue();
        // The range is moved first, then an out-of-range value is clamped; for example, with rest
        // 60, max 190 and the test slider at 200, it is set to 190 and the preview recomputed for
        // 190. A value already inside the range is left alone and its preview is not refreshed
        // here.
        testHrSlider.setValueFrom(hrRest);
        testHrSlider.setValueTo(hrMax);
        int testHr = (int) testHrSlider.getValue();
        if (testHr < hrRest) {
            testHrSlider.setValue(hrRest);
            updateTestLoad(hrRest);
        } else if (testHr > hrMax) {
            testHrSlider.setValue(hrMax);
            updateTestLoad(hrMax);
        }
    }

    public final TrimpModel buildConfig() {
        int hrRest = (int) hrRestSlider.getValue();
        int hrMax = (int) hrMaxSlider.getValue();
        // The cast drops the fraction, so a fitness value of 3.7 reaches computeBpm as 3 here,
        // while rebuildChart passes the float unchanged.
        int fitness = (int) fitnessSlider.getValue();

        boolean hasManualProfile = settings.isManualProfileEnabled();
        int storedVt2 = settings.getEffectiveVt2();

        // Manual profile overrides computed values
        int hrLacto = (hasManualProfile && storedVt2 > 0)
                ? storedVt2
                : AppUtil.computeBpm(fitness, hrMax);
        int hrVt1 = (hasManualProfile && storedVt2 > 0) ? settings.getEffectiveVt1() : 0;

        double itrimpA, itrimpB, itrimpC, itrimpD;
        double[] manualIntercepts = settings.getManualLactateProfile();
        // Exactly four stored values are used in order as A, B, C, D; null or any other length
        // falls back to the three-value curve from fitness, which fills A, C and D and leaves B at
        // 0.
        if (manualIntercepts != null && manualIntercepts.length == 4) {
            itrimpA = manualIntercepts[0];
            itrimpB = manualIntercepts[1];
            itrimpC = manualIntercepts[2];
            itrimpD = manualIntercepts[3];
        } else {
            double[] b = AppUtil.interpolateTrimpCurve(fitness);
            itrimpA = b[0];
            itrimpC = b[1];
            itrimpD = b[2];
            itrimpB = 0.0;
        }

        // Argument order is rest, VT2-or-computed, VT1-or-0, max, then the four coefficients.
        return TrimpModel.create(profileStore.getProfile(), hrRest, hrLacto, hrVt1, hrMax, itrimpA, itrimpB, itrimpC, itrimpD);
    }

    public final void updateTestLoad(int hr) {
        int hrRest = (int) hrRestSlider.getValue();
        int hrMax = (int) hrMaxSlider.getValue();

        ExpFit lab = TrimpCalculator.buildLabProfile(hrRest, hrMax, settings);

        // The cast happens before the division, so it is floating-point; with rest 60, max 190 and
        // hr 125 the ratio is 65 / 130 = 0.5.
        double hrRatio = (double) (hr - hrRest) / (hrMax - hrRest);
        // A fresh model is built on every call, so the lactate follows the current sliders and
        // stored profile.
        double lactate = buildConfig().lactateAt(hr);

        // The formula view is optional in the layout; when it is missing only the formula text is
        // skipped.
        TextView formulaText = findViewById(R.id.tv_trimpi_weighting);
        if (formulaText != null) {
            if (lab != null) {
                formulaText.setText("y = " + twoDecimalFormat.format(lab.amplitude)
                        + " · e^(" + twoDecimalFormat.format(lab.decayRate) + " · HRr)");
            } else {
                formulaText.setText("y = — (needs a lab profile)");
            }
        }

        if (lab != null) {
            // A ratio at or below 0 (HR at or under rest) gives load 0; otherwise load = ratio ×
            // amplitude × e^(decayRate × ratio), so at ratio 0.5 it is 0.5 × amplitude × e^(0.5 ×
            // decayRate).
            double norm = (hrRatio <= 0) ? 0.0 : (hrRatio * lab.amplitude * Math.exp(lab.decayRate * hrRatio));
            testLoadText.setText("Load: " + twoDecimalFormat.format(norm));
        } else {
            testLoadText.setText("Load: — (needs a lab profile)");
        }
        testLactateText.setText("Lactate: " + oneDecimalFormat.format(lactate) + " mM");
    }

    public final String selectedThresholdKey() {
        // Checks run in this order; when none of these four is checked, the resting-HR key is
        // returned as the default.
        if (hrMax50Radio.isChecked()) return "50_hrmax";
        if (hrr50Radio.isChecked()) return "50_hrr";
        if (hrr30Radio.isChecked()) return "30_hrr";
        if (hrr45Radio.isChecked()) return "45_hrr";
        return "hrrest";
    }

    public final void updateThresholdTexts() {
        int hrRest = (int) hrRestSlider.getValue();
        int hrMax = (int) hrMaxSlider.getValue();

        // Every option is relabelled from the current rest and max values, so the labels show the
        // bpm each strategy would give.
        hrRestRadio.setText(AppUtils.describeZone(hrRest, hrMax, "hrrest"));
        hrMax50Radio.setText(AppUtils.describeZone(hrRest, hrMax, "50_hrmax"));
        hrr30Radio.setText(AppUtils.describeZone(hrRest, hrMax, "30_hrr"));
        hrr45Radio.setText(AppUtils.describeZone(hrRest, hrMax, "45_hrr"));
        hrr50Radio.setText(AppUtils.describeZone(hrRest, hrMax, "50_hrr"));

        int thresholdBpm = zones.ThresholdCalculator.threshold((int) hrRestSlider.getValue(), (int) hrMaxSlider.getValue(), selectedThresholdKey());
        String key = selectedThresholdKey();
        thresholdValueText.setText("Current threshold: " + thresholdBpm + " bpm");
        String desc = AppUtils.getZoneDescription(key);
        // When no description is found for the key, the built-in resting-HR explanation is shown
        // instead.
        if (desc == null) {
            desc = "Based on Banister's original TRIMP formulation (1991). This is the most sensitive option "
                    + "and physiologically appropriate for iTRIMP because HRratio is zero at rest. "
                    + "Manzi et al. (2009) computed TRIMPi from the heart-rate reserve, which is zero at rest.";
        }
        thresholdNoteText.setText(desc);
    }

    // ===== Native back navigation =====

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is handled as a back press; other items go to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
