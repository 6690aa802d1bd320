/*
 * Edits a sleep window with two 24-hour time pickers and shows its length and any problem with it.
 * validateWindow holds the rules. updateSummary applies them each time it is called: it shows or
 * hides the warning and colours the duration with the theme's error or on-surface colour. onCreate
 * binds the views, starts a refresh task on the shared executor, and attaches listeners to the
 * pickers, the save and reset buttons and five collapsible headers. It then registers a back
 * callback and draws the summary once.
 */
package org.cydarel.paiesque.settings;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import app.concurrent.AppExecutors;
import app.core.SettingsStore;
import app.trends.DataManager;
import app.share.ShareJsonBuilder;

import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.R;

public class SleepSettingsActivity extends AppCompatActivity {

    public static final int NO_VALUE = 0;

    public ShareJsonBuilder sleepSettingsManager;
    public SettingsStore settings;

    public TimePicker startPicker;
    public TimePicker endPicker;
    public Button saveButton;
    public Button resetButton;

    public RadioButton sameAsTrainingButton;
    public RadioButton alwaysAllButton;
    public RadioButton rhrPercentileButton;
    public RadioButton rhrSustainedButton;

    public LinearLayout whyHeader;
    public LinearLayout whyContent;
    public TextView whyExpandIndicator;
    public LinearLayout rhrHeader;
    public LinearLayout rhrContent;
    public TextView rhrExpandIndicator;
    public LinearLayout hrvHeader;
    public LinearLayout hrvContent;
    public TextView hrvExpandIndicator;
    public LinearLayout interpretationHeader;
    public LinearLayout interpretationContent;
    public TextView interpretationExpandIndicator;
    public LinearLayout evidenceHeader;
    public LinearLayout evidenceContent;
    public TextView evidenceExpandIndicator;

    public TextView durationText;
    public TextView warningText;

    /**
     * Returns null for a valid window, otherwise the message to show. Times are turned into
     * minutes since midnight. A window must end later on the same day and last at least 180
     * minutes.
     */
    public static String validateWindow(int startHour, int startMin, int endHour, int endMin) {
        int startMins = startHour * 60 + startMin;
        int endMins = endHour * 60 + endMin;
        // Equal times count as overnight too. 22:00 to 06:00 gives a start of 1320 and an end of
        // 360, so it is rejected, and 07:00 to 07:00 is rejected as well.
        if (endMins <= startMins) {
            return "Overnight windows are not supported – choose a window that falls" +
                    " entirely within one calendar day (e.g., 00:00 – 06:00).";
        }
        int durationMins = endMins - startMins;
        // 00:00 to 02:30 lasts 150 minutes and is reported as 2 h 30 min, while 00:00 to 03:00 is
        // exactly 180 and passes.
        if (durationMins < 180) {
            return "Sleep window must be at least 3 hours. Current: " +
                    (durationMins / 60) + " h " + (durationMins % 60) + " min.";
        }
        return null;
    }

    public final void updateSummary() {
        int startHour = startPicker.getHour();
        int startMin = startPicker.getMinute();
        int endHour = endPicker.getHour();
        int endMin = endPicker.getMinute();
        int startTotal = startHour * 60 + startMin;
        int endTotal = endHour * 60 + endMin;
        // The length is clamped at zero so an overnight choice shows 0 h 0 min rather than a
        // negative value; the warning explains why.
        int diff = Math.max(0, endTotal - startTotal);
        durationText.setText(String.format("Window: %d h %d min", diff / 60, diff % 60));
        String warning = validateWindow(startHour, startMin, endHour, endMin);
        TypedValue errorColor = new TypedValue();
        // With resolveRefs true, a colour attribute that points to a colour resource is followed
        // through, so the data field holds the colour itself.
        getTheme().resolveAttribute(R.attr.colorError, errorColor, true);
        TypedValue onSurfaceColor = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorOnSurface, onSurfaceColor, true);
        if (warning != null) {
            warningText.setText(warning);
            warningText.setVisibility(View.VISIBLE);
            durationText.setTextColor(errorColor.data);
        } else {
            warningText.setVisibility(View.GONE);
            durationText.setTextColor(onSurfaceColor.data);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_settings);

        PaiesqueApplication application = (PaiesqueApplication) getApplication();
        DataManager dm = application.dataManager;
        settings = (SettingsStore) dm.settingsManager;
        sleepSettingsManager = new ShareJsonBuilder(settings);

        startPicker = findViewById(R.id.timePickerSleepStart);
        endPicker = findViewById(R.id.timePickerSleepEnd);
        saveButton = findViewById(R.id.btnSaveSleepTime);
        resetButton = findViewById(R.id.btnResetDefault);

        RadioGroup recoveryGroup = findViewById(R.id.radio_group_recovery_source);
        sameAsTrainingButton = findViewById(R.id.rb_same_as_training);
        alwaysAllButton = findViewById(R.id.rb_always_all);
        RadioGroup rhrGroup = findViewById(R.id.radio_group_rhr_algorithm);
        rhrPercentileButton = findViewById(R.id.rb_rhr_percentile);
        rhrSustainedButton = findViewById(R.id.rb_rhr_sustained);

        startPicker.setIs24HourView(true);
        endPicker.setIs24HourView(true);

        durationText = findViewById(R.id.tv_sleep_duration);
        warningText = findViewById(R.id.tv_warning_message);

        whyHeader = findViewById(R.id.header_why);
        whyContent = findViewById(R.id.content_why);
        whyExpandIndicator = findViewById(R.id.tv_expand_indicator_why);
        rhrHeader = findViewById(R.id.header_rhr);
        rhrContent = findViewById(R.id.content_rhr);
        rhrExpandIndicator = findViewById(R.id.tv_expand_indicator_rhr);
        hrvHeader = findViewById(R.id.header_hrv);
        hrvContent = findViewById(R.id.content_hrv);
        hrvExpandIndicator = findViewById(R.id.tv_expand_indicator_hrv);
        interpretationHeader = findViewById(R.id.header_interpretation);
        interpretationContent = findViewById(R.id.content_interpretation);
        interpretationExpandIndicator = findViewById(R.id.tv_expand_indicator_interpret);
        evidenceHeader = findViewById(R.id.header_evidence);
        evidenceContent = findViewById(R.id.content_evidence);
        evidenceExpandIndicator = findViewById(R.id.tv_expand_indicator_evidence);

        // The task is queued before the listeners are attached, and onCreate does not wait for it.
        AppExecutors.getInstance().executor.execute(new SleepSettingsRefreshTask(this, 1));

        // The save and reset buttons use listener types 5 and 6, and the five headers below use 0
        // to 4, one per section.
        saveButton.setOnClickListener(new SleepClickListener(this, 5));
        resetButton.setOnClickListener(new SleepClickListener(this, 6));
        startPicker.setOnTimeChangedListener(new SleepTimeChangedListener(this, 0));
        endPicker.setOnTimeChangedListener(new SleepTimeChangedListener(this, 1));

        whyHeader.setOnClickListener(new SleepClickListener(this, 0));
        rhrHeader.setOnClickListener(new SleepClickListener(this, 1));
        hrvHeader.setOnClickListener(new SleepClickListener(this, 2));
        interpretationHeader.setOnClickListener(new SleepClickListener(this, 3));
        evidenceHeader.setOnClickListener(new SleepClickListener(this, 4));

        getOnBackPressedDispatcher().addCallback(this, new androidx.fragment.app.d0_2(this, 2));

        // Draws the duration and warning once from the pickers' current times, before any change
        // event has fired.
        updateSummary();
    }
}
