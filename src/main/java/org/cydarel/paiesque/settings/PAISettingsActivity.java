/*
 * Lets the user set the PAI calibration factor on a logarithmic slider between 0.1 and 3.0 and
 * previews it on a PAI chart. onCreate resolves the shared settings, closing the screen if there
 * are none. It then binds the views, sets up the slider, attaches numbered ExpandToggleListener
 * variants to six section headers and both buttons, and starts PaiLoader on the executor.
 * refreshChart draws only once the indexRange and period fields have been filled, and recovers the
 * factor from the slider by exponentiation. setCalibration is the matching way in: it clamps the
 * value and takes its log.
 */
package org.cydarel.paiesque.settings;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.slider.Slider;

import java.text.DecimalFormat;
import java.util.Locale;

import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.R;

import app.core.SettingsStore;
import app.chart2.TrainingLoadChart;
import app.chart2.ZoneChartState;
import app.chart2.TrimpMethod;
import app.log.AppLogger;
import app.math.ValueRounder;
import app.concurrent.AppExecutors;

/**
 * Settings activity for PAI configuration
 */
public class PAISettingsActivity extends AppCompatActivity {

    /**
     * Used as the chart's selectedIndex in refreshChart.
     */
    static final int ZERO_VALUE = 0;
    /**
     * Calibration bounds in linear units; the slider itself spans their natural logs, about -2.303
     * to 1.099.
     */
    private static final double MIN_CALIBRATION_VALUE = 0.1d;
    private static final double MAX_CALIBRATION_VALUE = 3.0d;
    private static final String LOG_TAG = "PAISettingsActivity";

    // UI Components
    public Slider calibrationSlider;
    public TextView calibrationValueText;
    public TextView calibrationRangeText;
    public Button useDefaultsButton;
    public Button saveButton;
    public TextView thresholdValueText;
    public TextView thresholdNoteText;
    public LinearLayout chartContainer;

    // Data
    public SettingsStore settings;
    public final DecimalFormat valueFormat = new DecimalFormat("#0.00");
    /**
     * Chart inputs: resting and max HR, the two-element index range copied into firstIndex and
     * lastIndex, the period start and end, and the female flag.
     */
    public int restingHr;
    public int maxHr;
    public int[] indexRange;
    public int periodStart;
    public int periodEnd;
    public boolean isFemale;

    // Collapsible sections
    public LinearLayout whyHeaderLayout;
    public LinearLayout whyContentLayout;
    public TextView whyIndicatorText;
    public LinearLayout comparisonHeaderLayout;
    public LinearLayout comparisonContentLayout;
    public TextView comparisonIndicatorText;
    public LinearLayout referencesHeaderLayout;
    public LinearLayout referencesContentLayout;
    public TextView referencesIndicatorText;
    public LinearLayout behaviorHeaderLayout;
    public LinearLayout behaviorContentLayout;
    public TextView behaviorIndicatorText;
    public LinearLayout targetHeaderLayout;
    public LinearLayout targetContentLayout;
    public TextView targetIndicatorText;
    public LinearLayout intensityHeaderLayout;
    public LinearLayout intensityContentLayout;
    public TextView intensityIndicatorText;

    /**
     * Bounds are first widened to include the log range and the value moved to its midpoint, about
     * -0.602 (a calibration of about 0.55). Only then are the bounds narrowed to exactly [ln 0.1,
     * ln 3.0], so the value never sits outside the slider's range at any step, whatever bounds the
     * layout started with.
     */
    public final void configureCalibrationSlider() {
        float min = (float) Math.log(MIN_CALIBRATION_VALUE);
        float max = (float) Math.log(MAX_CALIBRATION_VALUE);
        calibrationSlider.setValueFrom(Math.min(calibrationSlider.getValueFrom(), min));
        calibrationSlider.setValueTo(Math.max(calibrationSlider.getValueTo(), max));
        calibrationSlider.setValue((min + max) / 2f);
        calibrationSlider.setValueFrom(min);
        calibrationSlider.setValueTo(max);
        calibrationSlider.setLabelFormatter(new app.health.lambda.ExpValueFormatter(this));
        // Locale.US keeps a decimal point, giving Range: 0.10 - 3.00 (logarithmic).
        calibrationRangeText.setText(String.format(Locale.US,
                "Range: %.2f - %.2f (logarithmic)",
                MIN_CALIBRATION_VALUE,
                MAX_CALIBRATION_VALUE));
    }

    /**
     * Clamps into 0.1–3.0 before taking the log so the slider never receives an out-of-range
     * value. For example, 5.0 sets the slider to ln 3 ≈ 1.099 and shows 3.00, while 0.05 shows
     * 0.10.
     */
    public final void setCalibration(double value) {
        double clamped = Math.max(MIN_CALIBRATION_VALUE, Math.min(MAX_CALIBRATION_VALUE, value));
        calibrationSlider.setValue((float) Math.log(clamped));
        calibrationValueText.setText(valueFormat.format(clamped));
    }

    public final void refreshChart() {
        // Nothing is drawn until indexRange is set and a period with periodEnd greater than
        // periodStart has been filled in.
        if (chartContainer == null || indexRange == null || periodEnd <= periodStart) return;

        // The slider holds ln(calibration), so exp restores the factor before ValueRounder rounds
        // it for the chart.
        double calibration = Math.exp(calibrationSlider.getValue());
        double snappedCalibration = ValueRounder.round(calibration);

        ZoneChartState config = new ZoneChartState();
        config.method = TrimpMethod.PAI;
        config.dayCount = periodStart;
        config.visibleStartOffset = periodEnd;
        config.paiScale = snappedCalibration;
        config.touchedIndex = restingHr;
        config.animate = false;
        config.selectedIndex = ZERO_VALUE;
        config.visibleEndOffset = maxHr;
        config.dirty = isFemale;
        config.firstIndex = indexRange[0];
        config.lastIndex = indexRange[1];

        // Each call builds a fresh chart and replaces the old one, so repeated refreshes do not
        // stack views.
        TrainingLoadChart paiChart = new TrainingLoadChart(this);
        paiChart.setConfig(config);
        chartContainer.removeAllViews();
        chartContainer.addView(paiChart, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pai_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("PAI Settings");
        }

        // Settings come from the application's data manager
        PaiesqueApplication app = (PaiesqueApplication) getApplication();
        // Without the data manager there is no settings store, and the check below closes the
        // activity instead.
        if (app != null && app.dataManager != null) {
            settings = (SettingsStore) app.dataManager.settingsManager;
        }

        if (settings == null) {
            AppLogger.error(LOG_TAG, "SettingsManager is null, cannot proceed");
            Toast.makeText(this, "Error initializing settings", Toast.LENGTH_LONG).show();
            // The return is needed because finish() does not stop onCreate from continuing.
            finish();
            return;
        }

        // Initialize views
        try {
            calibrationSlider = findViewById(R.id.calibration_slider);
            calibrationValueText = findViewById(R.id.tv_calibration_value);
            calibrationRangeText = findViewById(R.id.tv_calibration_range);
            useDefaultsButton = findViewById(R.id.btn_use_defaults);
            saveButton = findViewById(R.id.btn_save);
            thresholdValueText = findViewById(R.id.tv_threshold_value);
            thresholdNoteText = findViewById(R.id.tv_threshold_note);
            chartContainer = findViewById(R.id.chart_container);

            // Initialize collapsible sections
            whyHeaderLayout = findViewById(R.id.header_why_formula);
            whyContentLayout = findViewById(R.id.content_why_formula);
            whyIndicatorText = findViewById(R.id.tv_expand_indicator_why);
            comparisonHeaderLayout = findViewById(R.id.header_comparison);
            comparisonContentLayout = findViewById(R.id.content_comparison);
            comparisonIndicatorText = findViewById(R.id.tv_expand_indicator_comp);
            referencesHeaderLayout = findViewById(R.id.header_references);
            referencesContentLayout = findViewById(R.id.content_references);
            referencesIndicatorText = findViewById(R.id.tv_expand_indicator_ref);
            behaviorHeaderLayout = findViewById(R.id.header_pai_behavior);
            behaviorContentLayout = findViewById(R.id.content_pai_behavior);
            behaviorIndicatorText = findViewById(R.id.tv_expand_indicator_behavior);
            targetHeaderLayout = findViewById(R.id.header_pai_target);
            targetContentLayout = findViewById(R.id.content_pai_target);
            targetIndicatorText = findViewById(R.id.tv_expand_indicator_target);
            intensityHeaderLayout = findViewById(R.id.header_intensity);
            intensityContentLayout = findViewById(R.id.content_intensity);
            intensityIndicatorText = findViewById(R.id.tv_expand_indicator_intensity);

            configureCalibrationSlider();
            // Step size 0 makes the slider continuous, so its log bounds need not be multiples of
            // a step.
            calibrationSlider.setStepSize(0f);
        } catch (Exception e) {
            AppLogger.error(LOG_TAG, "Error initializing views", e);
            Toast.makeText(this, "Error loading settings UI", Toast.LENGTH_SHORT).show();
            // finish() here does not end onCreate; the null checks below keep the rest of setup
            // away from views that were never bound.
            finish();
        }

        // Setup collapsible sections
        if (whyHeaderLayout != null && whyContentLayout != null) {
            // Each section is wired only when both its header and content were found; the number
            // passed distinguishes the sections.
            whyHeaderLayout.setOnClickListener(new ExpandToggleListener(this, 3));
        }
        if (comparisonHeaderLayout != null && comparisonContentLayout != null) {
            comparisonHeaderLayout.setOnClickListener(new ExpandToggleListener(this, 4));
        }
        if (referencesHeaderLayout != null && referencesContentLayout != null) {
            referencesHeaderLayout.setOnClickListener(new ExpandToggleListener(this, 5));
        }
        if (behaviorHeaderLayout != null && behaviorContentLayout != null) {
            behaviorHeaderLayout.setOnClickListener(new ExpandToggleListener(this, 6));
        }
        if (targetHeaderLayout != null && targetContentLayout != null) {
            targetHeaderLayout.setOnClickListener(new ExpandToggleListener(this, 7));
        }
        if (intensityHeaderLayout != null && intensityContentLayout != null) {
            intensityHeaderLayout.setOnClickListener(new ExpandToggleListener(this, 0));
        }

        // Setup listeners
        try {
            if (calibrationSlider != null) {
                calibrationSlider.addOnChangeListener(new SliderChangeListener(this, 2));
            }
            if (useDefaultsButton != null) {
                // Both buttons reuse ExpandToggleListener, told apart by variant 1 for defaults
                // and 2 for save.
                useDefaultsButton.setOnClickListener(new ExpandToggleListener(this, 1));
            }
            if (saveButton != null) {
                saveButton.setOnClickListener(new ExpandToggleListener(this, 2));
            }
        } catch (Exception e) {
            AppLogger.error(LOG_TAG, "Error setting up listeners", e);
        }

        // Load data
        AppExecutors.getInstance().executor.execute(new PaiLoader(this, 1));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedState) {
        // Only defers to the superclass; none of this activity's fields are restored here.
        super.onRestoreInstanceState(savedState);
    }

}
