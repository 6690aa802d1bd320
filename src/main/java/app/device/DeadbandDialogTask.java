/*
 * Builds the ascent dead-band settings form when run, typically on the UI thread of the recording
 * activity. It lays out a GPS spinner, a barometric spinner only when the device has a barometer,
 * a noise-reduction checkbox and a Default button, then hands the layout to an e_2 builder with
 * Save and Cancel. The spinners and checkbox are passed by reference to the click listeners, which
 * therefore see whatever the user has changed when they fire.
 */
package app.device;

import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import b3.e_2;
import g.b_2;
import org.cydarel.paiesque.recording.RecordingActivity;

/**
 * Builds and shows the dialog for the ascent dead-band thresholds.
 */
public final class DeadbandDialogTask implements Runnable {

    public final RecordingActivity activity;

    public final Integer[] gpsOptions;

    /**
     * A position in gpsOptions, not a metre value; setSelection takes the index.
     */
    public final int gpsSelection;

    public final boolean hasBarometer;

    /**
     * Read only when hasBarometer is true; otherwise no barometric spinner or adapter is built.
     */
    public final Integer[] baroOptions;

    public final int baroSelection;

    public final boolean reduceNoise;

    public DeadbandDialogTask(RecordingActivity recordingActivity, Integer[] gpsOptions, int gpsSelection, boolean hasBarometer, Integer[] baroOptions, int baroSelection, boolean reduceNoise) {
        this.activity = recordingActivity;
        this.gpsOptions = gpsOptions;
        this.gpsSelection = gpsSelection;
        this.hasBarometer = hasBarometer;
        this.baroOptions = baroOptions;
        this.baroSelection = baroSelection;
        this.reduceNoise = reduceNoise;
    }

    @Override
    public final void run() {
        RecordingActivity activity = this.activity;
        e_2 builder = new e_2(activity);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // These padding values are raw pixels, so the visible spacing varies with screen density.
        layout.setPadding(32, 16, 32, 16);

        TextView gpsLabel = new TextView(activity);
        gpsLabel.setText("GPS dead\u2011band (metres)");
        layout.addView(gpsLabel);

        Spinner gpsSpinner = new Spinner(activity);
        ArrayAdapter<Integer> gpsAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, this.gpsOptions);
        gpsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gpsSpinner.setAdapter(gpsAdapter);
        gpsSpinner.setSelection(this.gpsSelection);
        layout.addView(gpsSpinner);

        // Stays null without a barometer, and that null is what both the Default and Save
        // listeners receive.
        Spinner baroSpinner = null;
        if (this.hasBarometer) {
            TextView baroLabel = new TextView(activity);
            baroLabel.setText("Barometric dead\u2011band (metres)");
            layout.addView(baroLabel);

            baroSpinner = new Spinner(activity);
            ArrayAdapter<Integer> baroAdapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_item, this.baroOptions);
            baroAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            baroSpinner.setAdapter(baroAdapter);
            baroSpinner.setSelection(this.baroSelection);
            layout.addView(baroSpinner);
        }

        CheckBox reduceNoiseCheck = new CheckBox(activity);
        reduceNoiseCheck.setText("Reduce noise (may slightly lower ascent)");
        reduceNoiseCheck.setChecked(this.reduceNoise);
        layout.addView(reduceNoiseCheck);

        Button defaultBtn = new Button(activity);
        defaultBtn.setText("Default");
        // Mode 1 is the preset this button passes; it resets the same spinner objects shown above.
        defaultBtn.setOnClickListener(new SpinnerPresetListener(gpsSpinner, baroSpinner, 1));
        layout.addView(defaultBtn);

        // The heading and the assembled layout are stored on the b_2 object in builder.d before
        // the buttons are added and s() is called.
        b_2 params = (b_2) builder.d;
        params.d = "Ascent dead\u2011band thresholds";
        params.s = layout;
        builder.q("Save", new ConfirmClickListener(activity, gpsSpinner, reduceNoiseCheck, baroSpinner));
        builder.n("Cancel", null);
        builder.s();
    }
}
