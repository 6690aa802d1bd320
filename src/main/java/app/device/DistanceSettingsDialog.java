/*
 * Builds a distance-calculation settings form when run. The form is a vertical layout holding a
 * labelled spinner of step sizes, a labelled spinner of minimum time intervals and a Default
 * button. Title and layout are stored on builder e_2. Save gets a ChoiceClickListener that holds
 * both spinners plus the two value arrays, and Cancel gets no listener.
 */
package app.device;

import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.cydarel.paiesque.recording.RecordingActivity;

import b3.e_2;
import g.b_2;

public final class DistanceSettingsDialog implements Runnable {
    private final RecordingActivity activity;
    private final String[] distanceOptions;
    /**
     * Position in distanceOptions that the first spinner starts on.
     */
    private final int selectedDistance;
    private final String[] intervalOptions;
    private final int selectedInterval;
    private final float[] distanceValues;
    private final int[] intervalValues;

    public DistanceSettingsDialog(RecordingActivity activity, String[] distanceOptions, int selectedDistance, String[] intervalOptions, int selectedInterval, float[] distanceValues, int[] intervalValues) {
        this.activity = activity;
        this.distanceOptions = distanceOptions;
        this.selectedDistance = selectedDistance;
        this.intervalOptions = intervalOptions;
        this.selectedInterval = selectedInterval;
        this.distanceValues = distanceValues;
        this.intervalValues = intervalValues;
    }

    @Override
    public final void run() {
        e_2 builder = new e_2(this.activity);
        LinearLayout linearLayout = new LinearLayout(this.activity);
        // 1 is LinearLayout.VERTICAL, so label, spinner, label, spinner and button stack top to
        // bottom in the order they are added; padding values are pixels.
        linearLayout.setOrientation(1);
        linearLayout.setPadding(32, 16, 32, 16);
        TextView textView = new TextView(this.activity);
        textView.setText("Distance step size");
        linearLayout.addView(textView);
        Spinner spinner = new Spinner(this.activity);
        ArrayAdapter arrayAdapter = new ArrayAdapter(this.activity, android.R.layout.simple_spinner_item, this.distanceOptions);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        // Preselects by position, e.g. selectedDistance 2 starts on distanceOptions[2].
        spinner.setSelection(this.selectedDistance);
        linearLayout.addView(spinner);
        TextView textView2 = new TextView(this.activity);
        textView2.setText("Minimum time interval");
        linearLayout.addView(textView2);
        Spinner spinner2 = new Spinner(this.activity);
        ArrayAdapter arrayAdapter2 = new ArrayAdapter(this.activity, android.R.layout.simple_spinner_item, this.intervalOptions);
        arrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(arrayAdapter2);
        spinner2.setSelection(this.selectedInterval);
        linearLayout.addView(spinner2);
        Button button = new Button(this.activity);
        button.setText("Default");
        // The listener receives the two spinner objects and preset number 0;
        // HrvWindowSettingsDialog uses the same class with 2.
        button.setOnClickListener(new SpinnerPresetListener(spinner, spinner2, 0));
        linearLayout.addView(button);
        ((b_2) builder.d).d =
            "Distance calculation";
        ((b_2) builder.d).s =
            linearLayout;
        // Save's listener gets the spinner objects rather than their current positions, together
        // with distanceValues and intervalValues.
        builder.q("Save", new ChoiceClickListener(this.activity, this.distanceValues, spinner, this.intervalValues, spinner2));
        builder.n("Cancel",
            null);
        // Called only after the title, layout and both actions are set on the builder.
        builder.s();
    }
}
