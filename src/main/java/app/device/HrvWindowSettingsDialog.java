/*
 * Builds the HRV calculation settings form when run. The form is a vertical layout with a labelled
 * spinner of sliding-window lengths, a labelled spinner of maximum RR changes and a Default
 * button. Title and layout go to builder e_2 with Save and Cancel actions. Save's
 * ChoiceClickListener gets both spinners, the window values, the RR thresholds and the
 * SettingsStore, and Cancel gets no listener.
 */
package app.device;

import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.cydarel.paiesque.recording.RecordingActivity;

import app.core.SettingsStore;
import b3.e_2;
import g.b_2;

public final class HrvWindowSettingsDialog implements Runnable {
    private final RecordingActivity activity;
    private final String[] windowOptions;
    private final int selectedWindow;
    private final String[] rrOptions;
    private final int selectedRrChange;
    private final int[] windowValues;
    private final double[] rrThresholds;
    /**
     * Passed only to the Save listener; run itself neither reads nor writes settings.
     */
    private final SettingsStore settings;

    public HrvWindowSettingsDialog(RecordingActivity activity, String[] windowOptions, int selectedWindow, String[] rrOptions, int selectedRrChange, int[] windowValues, double[] rrThresholds, SettingsStore settings) {
        this.activity = activity;
        this.windowOptions = windowOptions;
        this.selectedWindow = selectedWindow;
        this.rrOptions = rrOptions;
        this.selectedRrChange = selectedRrChange;
        this.windowValues = windowValues;
        this.rrThresholds = rrThresholds;
        this.settings = settings;
    }

    @Override
    public final void run() {
        LinearLayout linearLayout = new LinearLayout(this.activity);
        // 1 is LinearLayout.VERTICAL; views stack in the order added, with 24 px above and below
        // where DistanceSettingsDialog uses 16.
        linearLayout.setOrientation(1);
        linearLayout.setPadding(32, 24, 32, 24);
        TextView textView = new TextView(this.activity);
        textView.setText("Sliding window length");
        linearLayout.addView(textView);
        Spinner spinner = new Spinner(this.activity);
        ArrayAdapter arrayAdapter = new ArrayAdapter(this.activity, android.R.layout.simple_spinner_item, this.windowOptions);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        spinner.setSelection(this.selectedWindow);
        linearLayout.addView(spinner);
        TextView textView2 = new TextView(this.activity);
        textView2.setText("Maximum allowed RR change");
        linearLayout.addView(textView2);
        Spinner spinner2 = new Spinner(this.activity);
        ArrayAdapter arrayAdapter2 = new ArrayAdapter(this.activity, android.R.layout.simple_spinner_item, this.rrOptions);
        arrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(arrayAdapter2);
        // Starts on rrOptions[selectedRrChange]; e.g. 1 preselects the second entry.
        spinner2.setSelection(this.selectedRrChange);
        linearLayout.addView(spinner2);
        Button button = new Button(this.activity);
        button.setText("Default");
        // Same SpinnerPresetListener class as DistanceSettingsDialog, but given preset 2.
        button.setOnClickListener(new SpinnerPresetListener(spinner, spinner2, 2));
        linearLayout.addView(button);
            e_2 builder = new e_2(this.activity);
            ((b_2) builder.d).d =
                "HRV Calculation Settings";
            ((b_2) builder.d).s =
                linearLayout;
            builder.q("Save",
                new ChoiceClickListener(this.windowValues, spinner, spinner2, this.rrThresholds, this.settings));
            builder.n("Cancel",
                null);
            // Called last, once title, layout and both actions are set.
            builder.s();
    }
}
