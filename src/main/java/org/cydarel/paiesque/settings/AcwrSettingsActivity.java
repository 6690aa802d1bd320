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

import app.concurrent.AppExecutors;
import app.core.SettingsStore;
import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.R;

/**
 * Settings activity for configuring EWMA-based Acute:Chronic Workload Ratio.
 * Provides interface to set coupling/uncoupling and time windows (L_a, L_c).
 */
public class AcwrSettingsActivity extends AppCompatActivity {

    /**
     * Read in loadSavedSettings and written in saveSettings, both off the main thread.
     */
    private SettingsStore settings;

    // UI Components
    private Slider acuteSlider;
    private TextView acuteValue;
    private TextView acuteLambda;

    private Slider chronicSlider;
    private TextView chronicValue;
    private TextView chronicLambda;

    private RadioButton coupledRadio;
    private RadioButton uncoupledRadio;

    private Button defaultsButton;
    private Button saveButton;

    // Collapsible sections
    private LinearLayout whyHeader;
    private LinearLayout whyContent;
    private TextView whyIndicator;

    private LinearLayout windowHeader;
    private LinearLayout windowContent;
    private TextView windowIndicator;

    private LinearLayout couplingHeader;
    private LinearLayout couplingContent;
    private TextView couplingIndicator;

    private LinearLayout referencesHeader;
    private LinearLayout referencesContent;
    private TextView referencesIndicator;

    // Formatters
    private final DecimalFormat lambdaFormat = new DecimalFormat("#0.000");
    private final DecimalFormat valueFormat = new DecimalFormat("#0");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acwr_settings);

        // Setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        A(toolbar);
        if (r() != null) {
            r().j0(true);
            r().q0("EWMA ACWR Settings");
        }

        // Initialize settings store
        PaiesqueApplication app = (PaiesqueApplication) getApplication();
        // Must be assigned before the background load below is queued, because that task reads it
        // on another thread.
        settings = (SettingsStore) app.dataManager.settingsManager;

        // Initialize UI components
        initializeComponents();

        // Setup collapsible sections
        setupCollapsibleSections();

        // Load current settings on background thread
        AppExecutors.getInstance().executor.execute(this::loadSavedSettings);

        // Setup sliders
        setupSliders();

        // Setup button listeners
        setupButtons();
    }

    private void initializeComponents() {
        acuteSlider = findViewById(R.id.slider_acute);
        acuteValue = findViewById(R.id.tv_acute_value);
        acuteLambda = findViewById(R.id.tv_acute_lambda);

        chronicSlider = findViewById(R.id.slider_chronic);
        chronicValue = findViewById(R.id.tv_chronic_value);
        chronicLambda = findViewById(R.id.tv_chronic_lambda);

        RadioGroup couplingGroup = findViewById(R.id.radio_group_coupling);
        coupledRadio = findViewById(R.id.rb_coupled);
        uncoupledRadio = findViewById(R.id.rb_uncoupled);

        defaultsButton = findViewById(R.id.btn_use_scientific_defaults);
        saveButton = findViewById(R.id.btn_save);

        // Collapsible sections
        whyHeader = findViewById(R.id.header_why_formula);
        whyContent = findViewById(R.id.content_why_formula);
        whyIndicator = findViewById(R.id.tv_expand_indicator_why);

        windowHeader = findViewById(R.id.header_window_science);
        windowContent = findViewById(R.id.content_window_science);
        windowIndicator = findViewById(R.id.tv_expand_indicator_window);

        couplingHeader = findViewById(R.id.header_coupling);
        couplingContent = findViewById(R.id.content_coupling);
        couplingIndicator = findViewById(R.id.tv_expand_indicator_coupling);

        referencesHeader = findViewById(R.id.header_references);
        referencesContent = findViewById(R.id.content_references);
        referencesIndicator = findViewById(R.id.tv_expand_indicator_ref);
    }

    private void setupCollapsibleSections() {
        // Why Exponential Formula section
        whyHeader.setOnClickListener(v -> {
            boolean isVisible = whyContent.getVisibility() == View.VISIBLE;
            whyContent.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            whyIndicator.setText(isVisible ? "▼ Why Exponential Formula?" : "▲ Why Exponential Formula?");
        });

        // Why Different Windows section
        windowHeader.setOnClickListener(v -> {
            boolean isVisible = windowContent.getVisibility() == View.VISIBLE;
            windowContent.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            windowIndicator.setText(isVisible ? "▼ Why Different Time Windows?" : "▲ Why Different Time Windows?");
        });

        // Coupling section
        couplingHeader.setOnClickListener(v -> {
            boolean isVisible = couplingContent.getVisibility() == View.VISIBLE;
            couplingContent.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            couplingIndicator.setText(isVisible ? "▼ Should I Use Coupled or Uncoupled?" : "▲ Should I Use Coupled or Uncoupled?");
        });

        // References section
        referencesHeader.setOnClickListener(v -> {
            boolean isVisible = referencesContent.getVisibility() == View.VISIBLE;
            referencesContent.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            referencesIndicator.setText(isVisible ? "▼ References" : "▲ References");
        });
    }

    private void setupSliders() {
        // Acute slider
        acuteSlider.addOnChangeListener((slider, value, fromUser) -> {
            // The slider gives a float; the cast truncates it to whole days.
            int days = (int) value;
            setAcuteDisplay(days);
        });

        // Chronic slider
        chronicSlider.addOnChangeListener((slider, value, fromUser) -> {
            int days = (int) value;
            setChronicDisplay(days);
        });
    }

    /**
     * EWMA decay λ = 2 / (N + 1). For example, 7 days gives 0.250 and 28 days gives 2/29 ≈ 0.069.
     * Zero days gives 2.0; the +1 keeps the divisor non-zero for any non-negative N.
     */
    private void setAcuteDisplay(int days) {
        acuteValue.setText(days + " days");
        double lambda = 2.0 / (days + 1);
        acuteLambda.setText("λ = " + lambdaFormat.format(lambda));
    }

    private void setChronicDisplay(int days) {
        chronicValue.setText(days + " days");
        double lambda = 2.0 / (days + 1);
        chronicLambda.setText("λ = " + lambdaFormat.format(lambda));
    }

    private void setupButtons() {
        defaultsButton.setOnClickListener(v -> {
            // Defaults of 7 acute and 28 chronic days. The slider change listeners refresh the day
            // and λ labels.
            acuteSlider.setValue(7);
            chronicSlider.setValue(28);
            coupledRadio.setChecked(true);
        });

        saveButton.setOnClickListener(v -> {
            saveSettings();
        });
    }

    private void loadSavedSettings() {
        int currentAcuteDays = settings.getAcwrAcuteWindow();
        int currentChronicDays = settings.getAcwrChronicWindow();

        // Any stored approach other than COUPLED is shown as uncoupled.
        boolean isCoupled = settings.getAcuteChronicWorkloadRatioApproach()
            == SettingsStore.CWRApproach.COUPLED;

        runOnUiThread(() -> {
            // Labels are set directly so they match the stored values even when setValue does not
            // notify the change listener.
            setAcuteDisplay(currentAcuteDays);
            setChronicDisplay(currentChronicDays);

            acuteSlider.setValue(currentAcuteDays);
            chronicSlider.setValue(currentChronicDays);

            coupledRadio.setChecked(isCoupled);
            uncoupledRadio.setChecked(!isCoupled);
        });
    }

    private void saveSettings() {
        // Values are captured on the main thread, so the worker thread below never touches views.
        int newAcuteDays = (int) acuteSlider.getValue();
        int newChronicDays = (int) chronicSlider.getValue();

        // Only coupledRadio is consulted. If neither radio is checked, UNCOUPLED is saved.
        SettingsStore.CWRApproach approach = coupledRadio.isChecked()
            ? SettingsStore.CWRApproach.COUPLED
            : SettingsStore.CWRApproach.UNCOUPLED;

        new Thread(() -> {
            settings.updateAcuteWindow(newAcuteDays);
            settings.updateChronicWindow(newChronicDays);
            settings.setacuteChronicWorkloadRatioApproach(approach);

            // The toast and finish run only after all three writes have returned.
            runOnUiThread(() -> {
                Toast.makeText(AcwrSettingsActivity.this, "EWMA ACWR settings saved", Toast.LENGTH_SHORT).show();
                finish();
            });
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
