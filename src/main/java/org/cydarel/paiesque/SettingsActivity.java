/*
 * Lets the user set resting and maximum heart rate, each either entered by hand or taken from
 * stored health statistics, with maximum heart rate optionally derived from age, gender and one of
 * four formulas. onCreate binds the views and attaches listeners, then restores saved values from
 * the SettingsStore, which fires those listeners. It then sets panel visibility for the chosen
 * modes and builds the zone table. updateManualMaxHr fills the max field from the age formula, and
 * recalculateMaxHr redraws the five-row zone table through populateZoneTable whenever both fields
 * hold values in range. maxHrMode uses 1 for calculated, 2 for formula and 3 for manual, while
 * restingHrMode only takes 1 or 3.
 */
package org.cydarel.paiesque;

import app.core.SettingsStore;

import repository.SettingsRepository;

import screen.ItemSelectedListener;
import screen.CheckedChangeListener;
import screen.ClickListener;
import screen.AgeWatcher;
import screen.HeartRateWatcher;
import screen.ZoneDefinition;

import data.AppComponent;
import data.HeartRateStats;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {
    public static final int DEFAULT_FLAG = 0;
    /**
     * Resting HR source: 3 means manual and 1 means calculated from stored stats; onCreate sets it
     * from the "manual_rhr" setting.
     */
    public int restingHrMode;
    /**
     * Max HR source: 1 calculated, 2 age formula, 3 manual; any stored "max_hr_mode" other than
     * "calculated" or "manual" maps to 2.
     */
    public int maxHrMode;
    public SettingsRepository settingsManager;
    /**
     * Device whose stats are read by getHealthStats; stays -1 when the launching intent has no
     * DEVICE_ID extra.
     */
    public int deviceId;

    /**
     * Both modes start as manual until onCreate reads the stored settings.
     */
    public SettingsActivity() {
        this.restingHrMode = 3;
        this.maxHrMode = 3;
        this.deviceId = -1;
    }

    /**
     * Redraws the zone table from the two text fields. Nothing happens if either field is empty or
     * not a number, or if resting is outside 30–120 or max is outside 100–220 bpm, so the previous
     * rows stay; for example, resting 60 with max 90 is skipped because 90 is below 100.
     */
    public final void recalculateMaxHr() {
        try {
            String restingText = this.restingHrInput.getText().toString();
            String maxText = this.maxHrInput.getText().toString();
            if (!restingText.isEmpty() && !maxText.isEmpty()) {
                int restingHr = Integer.parseInt(restingText);
                int maxHr = Integer.parseInt(maxText);
                if (restingHr >= 30 && restingHr <= 120 && maxHr >= 100 && maxHr <= 220) {
                    populateZoneTable(restingHr, maxHr);
                }
            }
        } catch (NumberFormatException ignored) {
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings);
        this.deviceId = getIntent().getIntExtra("DEVICE_ID", -1);
        PaiesqueApplication application = (PaiesqueApplication) getApplication();
        AppComponent appComponent = application.appComponent;
        // The repository wraps the application-wide SettingsStore, and its settingsStore field is
        // read back below for every stored value.
        this.settingsManager = new SettingsRepository(11, (SettingsStore) appComponent.settingsStore);
        this.calculatedPanel = findViewById(R.id.calculatedPanel);
        this.maxHrStatus = (TextView) findViewById(R.id.maxHrStatus);
        this.restingHrInput = (EditText) findViewById(R.id.restingHrInput);
        this.manualPanel = findViewById(R.id.manualPanel);
        this.restingHrStatus = (TextView) findViewById(R.id.restingHrStatus);
        this.manualAgePanel = (LinearLayout) findViewById(R.id.manualAgePanel);
        this.maxHrInput = (EditText) findViewById(R.id.maxHrInput);
        this.ageInput = (EditText) findViewById(R.id.ageInput);
        this.genderSpinner = (Spinner) findViewById(R.id.genderSpinner);
        this.formulaGroup = (RadioGroup) findViewById(R.id.formulaGroup);
        this.zoneTable = (TableLayout) findViewById(R.id.zoneTable);
        ((FloatingActionButton) findViewById(R.id.saveButton)).setOnClickListener(new ClickListener(0, this));
        ((RadioGroup) findViewById(R.id.restingHrGroup)).setOnCheckedChangeListener(new CheckedChangeListener(this, 2));
        ((RadioGroup) findViewById(R.id.maxHrGroup)).setOnCheckedChangeListener(new CheckedChangeListener(this, 1));
        // The restore code and updateManualMaxHr both treat position 0 of gender_options as male
        // and position 1 as female.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.gender_options, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.genderSpinner.setAdapter(adapter);
        // All watchers and listeners are attached before stored values are written into the views,
        // so the setText, setSelection and check calls further down also trigger them.
        this.ageInput.addTextChangedListener(new AgeWatcher(this, 0));
        this.genderSpinner.setOnItemSelectedListener(new ItemSelectedListener(1, this));
        this.formulaGroup.setOnCheckedChangeListener(new CheckedChangeListener(this, 0));
        this.restingHrInput.addTextChangedListener(new HeartRateWatcher(this, 0));
        this.maxHrInput.addTextChangedListener(new HeartRateWatcher(this, 1));
        SettingsRepository settingsRepository = this.settingsManager;
        int restingHr = ((SettingsStore) settingsRepository.settingsStore).getRestingHr();
        int maxHr = ((SettingsStore) settingsRepository.settingsStore).getMaxHr();
        // flag mirrors manual_rhr, which defaults to true, so a missing setting selects manual
        // resting HR.
        boolean flag = true;
        SettingsStore store = (SettingsStore) settingsRepository.settingsStore;
        boolean manualRestingHr;
        // Each raw key read is locked on the store object.
        synchronized (store) {
            manualRestingHr = store.getBoolean("manual_rhr", true);
        }
        String mode;
        synchronized (store) {
            mode = store.getString("max_hr_mode", "formula");
        }
        int age;
        synchronized (store) {
            age = store.getInt("age", 0);
        }
        String gender;
        synchronized (store) {
            gender = store.getString("gender", "male");
        }
        String formulaId = ((SettingsStore) settingsRepository.settingsStore).getFormulaId();
        if ("calculated".equals(mode)) {
            this.maxHrMode = 1;
            ((RadioButton) findViewById(R.id.maxHrCalculated)).setChecked(true);
        } else if ("manual".equals(mode)) {
            this.maxHrMode = 3;
            ((RadioButton) findViewById(R.id.maxHrManual)).setChecked(true);
        } else {
            this.maxHrMode = 2;
            ((RadioButton) findViewById(R.id.maxHrFormula)).setChecked(true);
        }
        if (!manualRestingHr) {
            flag = false;
        }
        if (flag) {
            this.restingHrMode = 3;
            ((RadioButton) findViewById(R.id.restingHrManual)).setChecked(true);
        } else {
            this.restingHrMode = 1;
            ((RadioButton) findViewById(R.id.restingHrCalculated)).setChecked(true);
        }
        this.restingHrInput.setText(String.valueOf(restingHr));
        this.maxHrInput.setText(String.valueOf(maxHr));
        // An age of 0, the default when none is stored, leaves the field empty rather than showing
        // 0.
        this.ageInput.setText(age > 0 ? String.valueOf(age) : "");
        // Any stored gender other than "female", including the default "male", selects position 0.
        if ("female".equals(gender)) {
            this.genderSpinner.setSelection(1);
        } else {
            this.genderSpinner.setSelection(0);
        }
        // An unknown or missing formula id falls back to the standard formula button.
        if ("tanaka".equals(formulaId)) {
            this.formulaGroup.check(R.id.formulaTanaka);
        } else if ("gulati".equals(formulaId)) {
            this.formulaGroup.check(R.id.formulaGulati);
        } else if ("hunt".equals(formulaId)) {
            this.formulaGroup.check(R.id.formulaHunt);
        } else {
            this.formulaGroup.check(R.id.formulaStandard);
        }
        // Visibility 8 is View.GONE and 0 is View.VISIBLE. In calculated resting mode the panel is
        // hidden and the status line shows the stored resting HR, or an unavailable message when
        // the stats have none.
        if (this.restingHrMode == 1) {
            this.calculatedPanel.setVisibility(8);
            HeartRateStats calculator = this.settingsManager.getHealthStats(this.deviceId);
            if (calculator.hasRestingHr) {
                this.maxHrStatus.setText(getString(R.string.rhr_calculated_status, new Object[]{Integer.valueOf(calculator.restingHr)}));
                this.maxHrStatus.setVisibility(0);
            } else {
                this.maxHrStatus.setText(R.string.rhr_calculated_status_unavailable);
                this.maxHrStatus.setVisibility(0);
            }
        } else {
            this.calculatedPanel.setVisibility(0);
            this.maxHrStatus.setVisibility(8);
        }
        // Formula mode shows only the age panel and manual mode only the manual panel. Calculated
        // mode hides both and shows the stored max HR, or the unavailable message.
        int i = this.maxHrMode;
        if (i == 1) {
            this.manualPanel.setVisibility(8);
            this.manualAgePanel.setVisibility(8);
            HeartRateStats calculator2 = this.settingsManager.getHealthStats(this.deviceId);
            if (calculator2.hasMaxHr) {
                this.restingHrStatus.setText(getString(R.string.rhr_calculated_status, new Object[]{Integer.valueOf(calculator2.maxHr)}));
                this.restingHrStatus.setVisibility(0);
            } else {
                this.restingHrStatus.setText(R.string.rhr_calculated_status_unavailable);
                this.restingHrStatus.setVisibility(0);
            }
        } else if (i == 2) {
            this.manualPanel.setVisibility(8);
            this.manualAgePanel.setVisibility(0);
            this.restingHrStatus.setVisibility(8);
        } else {
            this.manualPanel.setVisibility(0);
            this.manualAgePanel.setVisibility(8);
            this.restingHrStatus.setVisibility(8);
        }
        // Builds the zone table once from the restored values.
        recalculateMaxHr();
    }

    /**
     * Acts only in formula mode (2). Fills maxHrInput from age, gender and the checked formula,
     * and the int casts truncate toward zero; writing the field fires its HeartRateWatcher. An
     * empty or non-numeric age clears the field. Example, age 40: tanaka 208−28=180, hunt 211−25.6
     * → 185, gulati for a woman 206−35.2 → 170, standard 180 for men and 186 for women.
     */
    public final void updateManualMaxHr() {
        if (this.maxHrMode == 2) {
            try {
                String ageText = this.ageInput.getText().toString();
                if (ageText.isEmpty()) {
                    this.maxHrInput.setText("");
                    return;
                }
                int age = Integer.parseInt(ageText);
                int position = this.genderSpinner.getSelectedItemPosition();
                String gender = "male";
                if (position == 1) {
                    gender = "female";
                }
                int calculatedMaxHr;
                switch (selectedFormulaKey()) {
                    case "tanaka":
                        calculatedMaxHr = (int) (208.0 - age * 0.7);
                        break;
                    case "gulati":
                        if ("female".equals(gender)) {
                            calculatedMaxHr = (int) (206.0 - age * 0.88);
                        } else {
                            // Gulati only applies to women; fall back to Tanaka for men
                            Toast.makeText(this, 2131820907, Toast.LENGTH_LONG).show();
                            calculatedMaxHr = (int) (208.0 - age * 0.7);
                        }
                        break;
                    case "hunt":
                        calculatedMaxHr = (int) (211.0 - age * 0.64);
                        break;
                    default:
                        calculatedMaxHr = "female".equals(gender) ? 226 - age : 220 - age;
                        break;
                }
                this.maxHrInput.setText(String.valueOf(calculatedMaxHr));
            } catch (NumberFormatException ignored) {
                this.maxHrInput.setText("");
            }
        }
    }

    /**
     * Makes one table cell with width 0 and weight 1, so the cells of a row share its width
     * equally; -2 is WRAP_CONTENT height.
     */
    public final TextView createCell(String str) {
        TextView textView = new TextView(this);
        textView.setLayoutParams(new TableRow.LayoutParams(0, -2, 1.0f));
        textView.setPadding(8, 8, 8, 8);
        textView.setText(str);
        return textView;
    }

    /**
     * Maps the checked button to the same keys onCreate reads; when no button or any other button
     * is checked, the result is "standard".
     */
    public final String selectedFormulaKey() {
        int checkedRadioButtonId = this.formulaGroup.getCheckedRadioButtonId();
        if (checkedRadioButtonId == R.id.formulaTanaka) {
            return "tanaka";
        }
        if (checkedRadioButtonId == R.id.formulaGulati) {
            return "gulati";
        }
        if (checkedRadioButtonId == R.id.formulaHunt) {
            return "hunt";
        }
        return "standard";
    }

    /**
     * Rebuilds the rows below the header, one row per zone, from the heart rate reserve: each
     * bound is resting + fraction × (max − resting), rounded. Example, resting 60 and max 180: the
     * 50-59% row reads "120 - 132 bpm" with weight "0.2", and the 90%+ row reads "168 - 180 bpm".
     */
    public final void populateZoneTable(int restingHr, int maxHr) {
        int childCount = this.zoneTable.getChildCount();
        // Keep the header row, remove all data rows
        for (int i = 1; i < childCount; i++) {
            // Always removing index 1 shifts the next data row down, so after childCount − 1
            // removals only the header at index 0 is left; an empty table skips the loop.
            this.zoneTable.removeViewAt(1);
        }
        // Each zone has a label, low and high fractions of the reserve, and a weight shown in the
        // third column; each high fraction equals the next zone's low, so adjacent rows share a
        // boundary bpm.
        ZoneDefinition[] zoneDefinitions = {new ZoneDefinition("50-59%", 0.5d, 0.6d, 0.2d), new ZoneDefinition("60-69%", 0.6d, 0.7d, 0.5d), new ZoneDefinition("70-79%", 0.7d, 0.8d, 1.0d), new ZoneDefinition("80-89%", 0.8d, 0.9d, 1.5d), new ZoneDefinition("90%+", 0.9d, 1.0d, 2.0d)};
        for (int index = 0; index < 5; index++) {
            ZoneDefinition zoneDefinition = zoneDefinitions[index];
            TableRow tableRow = new TableRow(this);
            tableRow.setLayoutParams(new TableRow.LayoutParams(-1, -2));
            int lowBpm = (int) Math.round((zoneDefinition.lowFraction * ((double) (maxHr - restingHr))) + ((double) restingHr));
            int highBpm = (int) Math.round((((double) (maxHr - restingHr)) * zoneDefinition.highFraction) + ((double) restingHr));
            tableRow.addView(createCell(zoneDefinition.label));
            StringBuilder sb = new StringBuilder();
            sb.append(lowBpm);
            sb.append(" - ");
            sb.append(highBpm);
            sb.append(" bpm");
            tableRow.addView(createCell(sb.toString()));
            // %.1f formats with the default locale, so the decimal separator follows the device
            // setting.
            tableRow.addView(createCell(String.format("%.1f", new Object[]{zoneDefinition.weight})));
            this.zoneTable.addView(tableRow);
        }
    }

    /**
     * View references bound in onCreate; they are null until then, so the listeners and the
     * methods above rely on onCreate having run.
     */
    public LinearLayout manualAgePanel;
    public View calculatedPanel;
    public View manualPanel;
    public TableLayout zoneTable;
    public EditText ageInput;
    public EditText restingHrInput;
    public EditText maxHrInput;
    public Spinner genderSpinner;
    public RadioGroup formulaGroup;
    public TextView restingHrStatus;
    public TextView maxHrStatus;
}
