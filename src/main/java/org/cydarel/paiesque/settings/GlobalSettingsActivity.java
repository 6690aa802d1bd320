/*
 * Shows and edits heart-rate profile settings: age, gender, a fitness slider, resting heart rate
 * and HRmax modes, acute and chronic window sliders, and a manual profile with typed values.
 * onCreate binds every view, takes the SettingsStore from the application's DataManager, hands a
 * GlobalSettingsTask to the shared executor, and attaches listener objects that each receive this
 * activity plus an integer choosing their role. It then calls refreshAll to fill the screen. HRmax
 * is computed from age (40 when the text does not parse) and gender by four formulas, written out
 * again in updateFitnessValue, updateHrmaxEstimates and applyHrmaxPreset. A main-thread Handler
 * holds at most one delayed refresh task, which onDestroy cancels.
 */
package org.cydarel.paiesque.settings;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputEditText;

import java.text.DecimalFormat;

import app.core.SettingsStore;
import app.trends.DataManager;
import app.concurrent.AppExecutors;
import app.listeners2.CompoundButtonListener;
import app.listeners2.ToggleGroupListener;
import app.log.AppLogger;
import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.R;
import app.util.AppUtil;
import app.text.AgeWatcher;

/**
 * Public fields let the listener and task classes, which are built with a reference to this
 * activity, read and change the views and flags directly.
 */
public class GlobalSettingsActivity extends AppCompatActivity {

    public static final int DEFAULT_MODE = 0;

    /**
     * Set in onCreate by casting appContainer.settingsManager, so it is null until onCreate runs.
     */
    public SettingsStore settings;
    public DataManager appContainer;

    public TextInputEditText ageInput;
    public TextInputEditText manualHrmaxInput;
    public MaterialButtonToggleGroup genderToggle;
    public Slider fitnessSlider;
    public TextView fitnessValueView;

    public RadioGroup rhrModeGroup;
    public RadioButton rhrAppButton;
    public RadioButton rhrManualButton;
    public TextView rhrAppValueView;
    public Slider rhrManualSlider;
    public TextView rhrManualValueView;
    public TextView scientificNoteView;

    public RadioGroup hrmaxModeGroup;
    public RadioButton hrmaxManualButton;
    public RadioButton hrmaxShargalButton;
    public RadioButton hrmaxTanakaButton;
    public RadioButton hrmaxHuntButton;
    public RadioButton hrmaxFoxButton;
    public Slider hrmaxManualSlider;
    public TextView hrmaxManualValueView;
    public TextView hrmaxShargalValueView;
    public TextView hrmaxTanakaValueView;
    public TextView hrmaxHuntValueView;
    public TextView hrmaxFoxValueView;
    public TextView hrmaxScientificNoteView;

    public Button saveButton;

    public SwitchCompat manualProfileSwitch;
    public TextInputEditText vt1Input;
    public TextInputEditText vt2Input;
    public ScrollView settingsScroll;
    public View rhrCard;
    public View hrmaxCard;
    public View fitnessBlock;

    public boolean busy = false;
    /**
     * True only while updateHrmaxEstimates or applyHrmaxPreset is setting the HRmax slider itself;
     * each resets it in a finally block so an exception from setValue cannot leave it stuck on.
     */
    public boolean suppressSliderEvents = false;
    public boolean trendExpanded = false;
    public Slider acuteWindowSlider;
    public TextView acuteWindowValueView;

    public Slider chronicWindowSlider;
    public TextView chronicWindowValueView;

    public boolean fitnessExpanded = false;
    public LinearLayout trendEvidenceHeader;
    public LinearLayout trendEvidenceContent;
    public TextView trendIndicatorView;
    public LinearLayout fitnessEffectsHeader;
    public LinearLayout fitnessEffectsContent;
    public TextView fitnessIndicatorView;
    public boolean settingsExpanded = false;
    public LinearLayout settingsEffectsHeader;
    public LinearLayout settingsEffectsContent;
    public TextView settingsIndicatorView;
    public TextInputEditText manualRhrInput;

    private final DecimalFormat integerFormat = new DecimalFormat("#.#");
    private final DecimalFormat percentFormat = new DecimalFormat("#.##");

    /**
     * Bound to the main looper, so posted tasks run on the UI thread, where views may be touched.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * The last task posted by scheduleRefresh; kept so the next call or onDestroy can remove it
     * from the queue.
     */
    public GlobalSettingsTask pendingRefresh = null;

    /**
     * A checked switch enables the eight manual inputs and hides the RHR card, HRmax card and
     * fitness block; an unchecked switch disables the inputs and shows the blocks again.
     */
    public void updateManualProfileState() {
        boolean manual = manualProfileSwitch.isChecked();
        manualRhrInput.setEnabled(manual);
        manualHrmaxInput.setEnabled(manual);
        vt1Input.setEnabled(manual);
        vt2Input.setEnabled(manual);
        lactateRestInput.setEnabled(manual);
        lactateVt1Input.setEnabled(manual);
        lactateVt2Input.setEnabled(manual);
        lactateMaxInput.setEnabled(manual);
        // GONE rather than INVISIBLE, so the hidden cards also give up their space in the scroll
        // view.
        int visibility = manual ? View.GONE : View.VISIBLE;
        rhrCard.setVisibility(visibility);
        hrmaxCard.setVisibility(visibility);
        fitnessBlock.setVisibility(visibility);
    }

    /**
     * Removing the earlier task before posting means rapid calls collapse into one run, 200 ms
     * after the last call: calls at 0 ms and 150 ms give a single run at 350 ms.
     */
    public void scheduleRefresh() {
        if (pendingRefresh != null) {
            uiHandler.removeCallbacks(pendingRefresh);
        }
        pendingRefresh = new GlobalSettingsTask(this, 0);
        uiHandler.postDelayed(pendingRefresh, 200); // 200ms debounce
    }

    public void refreshAll() {
        int fitness = settings.getFitness();
        updateFitnessValue(fitness);

        // The RHR slider and its label are usable only while the manual RHR button is checked.
        boolean rhrManualMode = rhrManualButton.isChecked();
        rhrManualSlider.setEnabled(rhrManualMode);
        rhrManualValueView.setEnabled(rhrManualMode);
        if (!rhrManualMode) {
            scheduleRefresh();
        }

        boolean hrmaxManualMode = hrmaxManualButton.isChecked();
        hrmaxManualSlider.setEnabled(hrmaxManualMode);
        hrmaxManualValueView.setEnabled(hrmaxManualMode);
        updateHrmaxEstimates();
        updateScientificNote();

        // Display HRmax formula note with standard error
        hrmaxScientificNoteView.setText(
                "All formulas have standard error ±10-12 bpm. " +
                        "Individual variation is normal and expected. " +
                        "References: Tanaka (2001), Shargal (2015), Nes (2013)"
        );

        logBanisterConstant();
        scheduleRefresh();

        // Update fitness value display with current HRmax method
        int currentFitness = (int) fitnessSlider.getValue();
        updateFitnessValue(currentFitness);
    }

    /**
     * Any state other than the female button, including no button checked, gives 1.92; the value
     * is only logged.
     */
    public void logBanisterConstant() {
        double banisterB = genderToggle.getCheckedButtonId() == R.id.btn_female ? 1.67 : 1.92;
        AppLogger.debug("GlobalSettingsActivity", "Banister b for current gender: " + banisterB);
    }

    /**
     * Picks HRmax from the manual slider when manual mode is checked, otherwise from the checked
     * formula, and passes it with the fitness value to AppUtil.formatLactateThreshold. The final
     * else makes Fox the result whenever no other formula button is checked, even if none is.
     * Example, age 40: Shargal male 208.609 − 28.64 = 179.969, rounded to 180; female 209.273 −
     * 32.16 = 177.113, giving 177; Tanaka 180; Hunt 185.4, giving 185; Fox 180.
     */
    public void updateFitnessValue(int fitness) {
        TextView view = fitnessValueView;

        int hrmax;
        if (hrmaxManualButton.isChecked()) {
            // Use user-entered HRmax
            hrmax = (int) hrmaxManualSlider.getValue();
        } else {
            // Use selected formula's HRmax estimate
            int age = 40;
            // Empty or non-numeric text keeps the default of 40; any parseable integer, including
            // 0 or a negative number, is used as it is.
            try {
                age = Integer.parseInt(ageInput.getText().toString());
            } catch (NumberFormatException ignored) {
            }

            boolean isFemale = genderToggle.getCheckedButtonId() == R.id.btn_female;

            if (hrmaxShargalButton.isChecked()) {
                hrmax = isFemale ? (int) Math.round(209.273 - (0.804 * age)) : (int) Math.round(208.609 - (0.716 * age));
            } else if (hrmaxTanakaButton.isChecked()) {
                hrmax = (int) Math.round(208.0 - (0.7 * age));
            } else if (hrmaxHuntButton.isChecked()) {
                hrmax = (int) Math.round(211.0 - (0.64 * age));
            } else { // Fox
                hrmax = 220 - age;
            }
        }

        view.setText(AppUtil.formatLactateThreshold(fitness, hrmax));
    }

    /**
     * Writes all four formula results to their labels, then fits the manual HRmax slider's range
     * around the gender-specific Shargal estimate.
     */
    public void updateHrmaxEstimates() {
        int age = 40;
        try {
            age = Integer.parseInt(ageInput.getText().toString());
        } catch (NumberFormatException ignored) {
        }

        boolean isFemale = genderToggle.getCheckedButtonId() == R.id.btn_female;

        int shargalHRmax = isFemale ? (int) Math.round(209.273 - (0.804 * age))
                : (int) Math.round(208.609 - (0.716 * age));
        hrmaxShargalValueView.setText(String.valueOf(shargalHRmax));

        int tanakaHRmax = (int) Math.round(208.0 - (0.7 * age));
        hrmaxTanakaValueView.setText(String.valueOf(tanakaHRmax));

        int huntHRmax = (int) Math.round(211.0 - (0.64 * age));
        hrmaxHuntValueView.setText(String.valueOf(huntHRmax));

        int foxHRmax = 220 - age;
        hrmaxFoxValueView.setText(String.valueOf(foxHRmax));

        // Adjust slider range around the Shargal estimate
        int minEstimate = Math.min(120, shargalHRmax - 30);
        int maxEstimate = Math.max(210, shargalHRmax + 30);

        hrmaxManualSlider.setValueTo(maxEstimate);
        hrmaxManualSlider.setValueFrom(minEstimate);
        float currentHrmax = hrmaxManualSlider.getValue();
        // The Material Slider reports an error if its value lies outside valueFrom..valueTo, so a
        // value left out of range by the new bounds is pulled to the nearer bound, and its label
        // is updated to match.
        if (currentHrmax > maxEstimate || currentHrmax < minEstimate) {
            float clampedHrmax = Math.max(minEstimate, Math.min(maxEstimate, currentHrmax));
            suppressSliderEvents = true;
            try {
                hrmaxManualSlider.setValue(clampedHrmax);
                hrmaxManualValueView.setText(String.valueOf((int) clampedHrmax));
            } finally {
                suppressSliderEvents = false;
            }
        }
    }

    /**
     * Copies the checked formula's HRmax onto the manual slider and its label. Unlike
     * updateFitnessValue, Fox applies only when its own button is checked. With manual mode or no
     * formula checked, hrmax stays 0 and the slider is left unchanged.
     */
    public void applyHrmaxPreset() {
        int age = 40;
        try {
            age = Integer.parseInt(ageInput.getText().toString());
        } catch (NumberFormatException ignored) {
        }

        boolean isFemale = genderToggle.getCheckedButtonId() == R.id.btn_female;
        int hrmax = 0;

        if (hrmaxShargalButton.isChecked()) {
            hrmax = isFemale ? (int) Math.round(209.273 - (0.804 * age)) : (int) Math.round(208.609 - (0.716 * age));
        } else if (hrmaxTanakaButton.isChecked()) {
            hrmax = (int) Math.round(208.0 - (0.7 * age));
        } else if (hrmaxHuntButton.isChecked()) {
            hrmax = (int) Math.round(211.0 - (0.64 * age));
        } else if (hrmaxFoxButton.isChecked()) {
            hrmax = 220 - age;
        }

        // Example: Tanaka at age 40 sets the slider to 180 while suppressSliderEvents is raised.
        if (hrmax > 0) {
            suppressSliderEvents = true;
            try {
                hrmaxManualSlider.setValue(hrmax); // Sync manual slider with preset value
                hrmaxManualValueView.setText(String.valueOf(hrmax));
            } finally {
                suppressSliderEvents = false;
            }
        }
    }

    /**
     * Bands use the truncated slider value with strict less-than: 24 falls under Untrained, 25 and
     * 49 under Recreational, 60 under Trained, and 75 or above under Elite.
     */
    public void updateScientificNote() {
        int percentage = (int) fitnessSlider.getValue();
        String note = "Scientific reference: Astrand et al. (2003)\n" +
                "Your fitness level suggests: " +
                (percentage < 25 ? "70-75 bpm (Untrained)" :
                        percentage < 50 ? "60-70 bpm (Recreational)" :
                                percentage < 75 ? "50-60 bpm (Trained)" : "40-50 bpm (Elite)");
        scientificNoteView.setText(note);
    }

    public TextInputEditText lactateRestInput;
    public TextInputEditText lactateVt1Input;
    public TextInputEditText lactateVt2Input;
    public TextInputEditText lactateMaxInput;

    /**
     * Every view is looked up before any listener is attached and before refreshAll runs, so the
     * listeners and refresh code find non-null fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Global Heart Rate Settings");
        }

        // Assumes the application object is a PaiesqueApplication; a different Application class
        // would fail this cast.
        PaiesqueApplication app = (PaiesqueApplication) getApplication();
        appContainer = app.dataManager;
        settings = (SettingsStore) appContainer.settingsManager;

        settingsScroll = findViewById(R.id.settings_scroll);
        ageInput = findViewById(R.id.et_age);
        genderToggle = findViewById(R.id.gender_toggle);
        fitnessSlider = findViewById(R.id.fitness_slider);
        fitnessValueView = findViewById(R.id.tv_fitness_value);
        ((TextView) findViewById(R.id.tv_lthr_estimate)).setText(
                "Have a 30-minute test result? Move the slider until LT2 shows it.");

        rhrModeGroup = findViewById(R.id.rhr_mode_group);
        rhrAppButton = findViewById(R.id.rb_rhr_app_calculated);
        rhrManualButton = findViewById(R.id.rb_rhr_manual);
        rhrAppValueView = findViewById(R.id.tv_rhr_app_value);
        rhrManualSlider = findViewById(R.id.rhr_manual_slider);
        rhrManualValueView = findViewById(R.id.tv_rhr_manual_value);
        scientificNoteView = findViewById(R.id.tv_rhr_scientific_note);
        hrmaxModeGroup = findViewById(R.id.hrmax_mode_group);
        hrmaxManualButton = findViewById(R.id.rb_hrmax_manual);
        hrmaxShargalButton = findViewById(R.id.rb_hrmax_shargal);
        hrmaxTanakaButton = findViewById(R.id.rb_hrmax_tanaka);
        hrmaxHuntButton = findViewById(R.id.rb_hrmax_hunt);
        hrmaxFoxButton = findViewById(R.id.rb_hrmax_fox);
        hrmaxManualSlider = findViewById(R.id.hrmax_manual_slider);
        hrmaxManualValueView = findViewById(R.id.tv_hrmax_manual_value);
        hrmaxShargalValueView = findViewById(R.id.tv_hrmax_shargal_value);
        hrmaxTanakaValueView = findViewById(R.id.tv_hrmax_tanaka_value);
        hrmaxHuntValueView = findViewById(R.id.tv_hrmax_hunt_value);
        hrmaxFoxValueView = findViewById(R.id.tv_hrmax_fox_value);
        hrmaxScientificNoteView = findViewById(R.id.tv_hrmax_scientific_note);
        acuteWindowSlider = findViewById(R.id.slider_acute_window);
        acuteWindowValueView = findViewById(R.id.tv_acute_window_value);
        chronicWindowSlider = findViewById(R.id.slider_chronic_window);
        chronicWindowValueView = findViewById(R.id.tv_chronic_window_value);
        trendEvidenceHeader = findViewById(R.id.header_trend_evidence);
        trendEvidenceContent = findViewById(R.id.content_trend_evidence);
        trendIndicatorView = findViewById(R.id.tv_expand_indicator_trend);
        fitnessEffectsHeader = findViewById(R.id.header_fitness_effects);
        fitnessEffectsContent = findViewById(R.id.content_fitness_effects);
        fitnessIndicatorView = findViewById(R.id.tv_expand_indicator_fitness);
        saveButton = findViewById(R.id.btn_save);

        manualProfileSwitch = findViewById(R.id.switch_manual_profile);
        manualRhrInput = findViewById(R.id.et_manual_rhr);
        manualHrmaxInput = findViewById(R.id.et_manual_hrmax);
        vt1Input = findViewById(R.id.et_manual_vt1);
        vt2Input = findViewById(R.id.et_manual_vt2);
        lactateRestInput = findViewById(R.id.et_manual_lactate_rest);
        lactateVt1Input = findViewById(R.id.et_manual_lactate_vt1);
        lactateVt2Input = findViewById(R.id.et_manual_lactate_vt2);
        lactateMaxInput = findViewById(R.id.et_manual_lactate_max);
        rhrCard = findViewById(R.id.rhr_card);
        hrmaxCard = findViewById(R.id.hrmax_card);
        fitnessBlock = findViewById(R.id.fitness_block);
        
        settingsEffectsHeader = findViewById(R.id.header_settings_effects);
        settingsEffectsContent = findViewById(R.id.content_settings_effects);
        settingsIndicatorView = findViewById(R.id.tv_expand_indicator_settings);

        // Passed to the shared executor rather than the UI handler; the integer 2 selects what the
        // task does.
        AppExecutors.getInstance().executor.execute(new GlobalSettingsTask(this, 2));

        // One AgeWatcher class serves both hooks: selector 3 reacts to focus changes and selector
        // 4 to text edits.
        ageInput.setOnFocusChangeListener(new AgeWatcher(3, this));
        ageInput.addTextChangedListener(new AgeWatcher(4, this));
        genderToggle.addOnButtonCheckedListener(new ToggleGroupListener(2, this));
        fitnessSlider.addOnChangeListener(new GlobalSettingsSliderListener(this, 2));

        // RadioStateListener selectors 0 and 1 tell the RHR group apart from the HRmax group;
        // likewise, each GlobalSettingsSliderListener and GlobalSettingsClickListener number marks
        // one control.
        rhrModeGroup.setOnCheckedChangeListener(new RadioStateListener(this, 0));

        rhrManualSlider.addOnChangeListener(new GlobalSettingsSliderListener(this, 3));

        hrmaxModeGroup.setOnCheckedChangeListener(new RadioStateListener(this, 1));

        hrmaxManualSlider.addOnChangeListener(new GlobalSettingsSliderListener(this, 4));

        acuteWindowSlider.addOnChangeListener(new GlobalSettingsSliderListener(this, 0));
        chronicWindowSlider.addOnChangeListener(new GlobalSettingsSliderListener(this, 1));

        manualProfileSwitch.setOnCheckedChangeListener(new CompoundButtonListener(4, this));
        saveButton.setOnClickListener(new GlobalSettingsClickListener(this, 3));

        trendEvidenceHeader.setOnClickListener(new GlobalSettingsClickListener(this, 0));
        fitnessEffectsHeader.setOnClickListener(new GlobalSettingsClickListener(this, 1));

        LinearLayout fieldTestHeader = findViewById(R.id.header_field_test);
        LinearLayout fieldTestContent = findViewById(R.id.content_field_test);
        TextView fieldTestIndicator = findViewById(R.id.tv_expand_indicator_field_test);
        // The field-test section keeps its views in locals and gives them straight to
        // ExpandToggleListener2, so no activity field or flag tracks whether it is open.
        fieldTestHeader.setOnClickListener(new ExpandToggleListener2(fieldTestContent, fieldTestIndicator, 0));

        settingsEffectsHeader.setOnClickListener(new GlobalSettingsClickListener(this, 2));

        // Runs once all views and listeners are in place, which fills the labels and queues the
        // first delayed refresh.
        refreshAll();
    }

    /**
     * Removing the queued task stops it from running against views of a destroyed activity;
     * clearing the field drops the task's reference to this activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pendingRefresh != null) {
            uiHandler.removeCallbacks(pendingRefresh);
            pendingRefresh = null;
        }
    }

    /**
     * The toolbar's up arrow, enabled in onCreate, arrives as android.R.id.home and is treated as
     * a back press; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
