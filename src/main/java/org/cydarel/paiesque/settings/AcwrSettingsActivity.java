/*
 * Builds the screen for two averaging window lengths and a coupling choice, then wires its
 * behaviour. Views are looked up into fields. Section headers and the two buttons get
 * AcwrClickListener instances, told apart by an integer index. Reading the stored values is queued
 * on the shared background executor. Each slider move turns the value into whole days and shows
 * the day count with its smoothing factor. The settings store is read from the application object,
 * so this screen works on the same store as the rest of the app.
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

import app.concurrent.AppExecutors;
import app.core.SettingsStore;
import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.R;

/**
 * Settings activity for configuring EWMA-based Acute:Chronic Workload Ratio.
 * Provides interface to set coupling/uncoupling and time windows (L_a, L_c).
 */
public class AcwrSettingsActivity extends AppCompatActivity {

    static final int DEFAULT_VALUE = 0;

    SettingsStore settings;

    // UI Components
    Slider acuteSlider;
    TextView acuteValue;
    TextView acuteLambda;

    Slider chronicSlider;
    TextView chronicValue;
    TextView chronicLambda;

    RadioButton coupledRadio;
    RadioButton uncoupledRadio;

    Button defaultsButton;
    Button saveButton;

    // Collapsible sections
    LinearLayout whyHeader;
    LinearLayout whyContent;
    TextView whyIndicator;

    LinearLayout windowHeader;
    LinearLayout windowContent;
    TextView windowIndicator;

    LinearLayout couplingHeader;
    LinearLayout couplingContent;
    TextView couplingIndicator;

    LinearLayout referencesHeader;
    LinearLayout referencesContent;
    TextView referencesIndicator;

    // Formatters
    private final DecimalFormat lambdaFormat = new DecimalFormat("#0.000");
    private final DecimalFormat valueFormat = new DecimalFormat("#0");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acwr_settings);

        // Setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("EWMA ACWR Settings");
        }

        // Initialize settings store
        PaiesqueApplication app = (PaiesqueApplication) getApplication();
        // The cast throws ClassCastException if the application's settings manager is some other
        // type.
        settings = (SettingsStore) app.dataManager.settingsManager;

        // Initialize UI components
        initializeComponents();

        // Setup collapsible sections
        setupCollapsibleSections();

        // Load current settings on background thread
        AppExecutors.getInstance().executor.execute(new AcwrResultOrRefresh(this, 1));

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
        // Indices 0 to 3 tell the shared listener class which section it handles; 4 and 5 are used
        // by the defaults and save buttons, so a new section needs an unused index.
        whyHeader.setOnClickListener(new AcwrClickListener(this, 0));
        windowHeader.setOnClickListener(new AcwrClickListener(this, 1));
        couplingHeader.setOnClickListener(new AcwrClickListener(this, 2));
        referencesHeader.setOnClickListener(new AcwrClickListener(this, 3));
    }

    private void setupSliders() {
        // Acute slider
        acuteSlider.addOnChangeListener((slider, value, fromUser) -> {
            int days = (int) value;
            setAcuteDisplay(days);
        });

        // Chronic slider
        chronicSlider.addOnChangeListener((slider, value, fromUser) -> {
            int days = (int) value;
            setChronicDisplay(days);
        });
    }

    void setAcuteDisplay(int days) {
        acuteValue.setText(days + " days");
        // Span-based smoothing factor: 7 days gives 2/8 = 0.250, and 28 days gives 2/29, shown as
        // 0.069 by the three-decimal format.
        double lambda = 2.0 / (days + 1);
        acuteLambda.setText("λ = " + lambdaFormat.format(lambda));
    }

    /**
     * Mirrors setAcuteDisplay for the chronic labels, so a change to the formula has to be made in
     * both methods.
     */
    void setChronicDisplay(int days) {
        chronicValue.setText(days + " days");
        double lambda = 2.0 / (days + 1);
        chronicLambda.setText("λ = " + lambdaFormat.format(lambda));
    }

    private void setupButtons() {
        // Defaults of 7 acute and 28 chronic days; save validates, writes and ends with RESULT_OK.
        defaultsButton.setOnClickListener(new AcwrClickListener(this, 4));
        saveButton.setOnClickListener(new AcwrClickListener(this, 5));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and is handled as a back press;
        // other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
