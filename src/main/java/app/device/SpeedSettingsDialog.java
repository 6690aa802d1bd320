/*
 * Builds a speed settings form when run: a vertical layout with a Speed Source radio group and a
 * Smoothing radio group, each preselecting the given index. Title, layout, an OK action and a
 * Cancel action go to builder e_2. OK's ConfirmClickListener receives both radio groups themselves
 * plus smoothingValues, and Cancel gets no listener.
 */
package app.device;

import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.cydarel.paiesque.recording.RecordingActivity;

import b3.e_2;
import g.b_2;

public final class SpeedSettingsDialog implements Runnable {
    private final RecordingActivity activity;
    private final String[] speedOptions;
    /**
     * Index of the speed button to check; only 0 and 1 exist, so any other value leaves none
     * checked.
     */
    private final int selectedSpeed;
    private final String[] smoothingOptions;
    private final int selectedSmoothing;
    private final float[] smoothingValues;

    public SpeedSettingsDialog(RecordingActivity activity, String[] speedOptions, int selectedSpeed, String[] smoothingOptions, int selectedSmoothing, float[] smoothingValues) {
        this.activity = activity;
        this.speedOptions = speedOptions;
        this.selectedSpeed = selectedSpeed;
        this.smoothingOptions = smoothingOptions;
        this.selectedSmoothing = selectedSmoothing;
        this.smoothingValues = smoothingValues;
    }

    @Override
    public final void run() {
        LinearLayout linearLayout = new LinearLayout(this.activity);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(16, 16, 16, 16);
        TextView textView = new TextView(this.activity);
        textView.setText("Speed Source");
        // setTextSize with a float uses sp units; setPadding uses pixels.
        textView.setTextSize(16.0f);
        textView.setPadding(0, 0, 0, 8);
        linearLayout.addView(textView);
        RadioGroup radioGroup = new RadioGroup(this.activity);
        radioGroup.setOrientation(1);
        // Fixed count of 2: speedOptions needs at least two entries or the loop throws
        // ArrayIndexOutOfBoundsException, and later entries are never shown.
        for (int i2 = 0; i2 < 2; i2++) {
            RadioButton radioButton = new RadioButton(this.activity);
            radioButton.setText(this.speedOptions[i2]);
            // The id equals the option index, so a group's checked id is that index; ids repeat
            // across the two groups, which are separate containers.
            radioButton.setId(i2);
            if (i2 == this.selectedSpeed) {
                radioButton.setChecked(true);
            }
            radioGroup.addView(radioButton);
        }
        linearLayout.addView(radioGroup);
        TextView textView2 = new TextView(this.activity);
        textView2.setText("Smoothing");
        textView2.setTextSize(16.0f);
        textView2.setPadding(0, 16, 0, 8);
        linearLayout.addView(textView2);
        RadioGroup radioGroup2 = new RadioGroup(this.activity);
        radioGroup2.setOrientation(1);
        // Fixed at 4, so smoothingOptions needs four entries; e.g. selectedSmoothing 2 checks the
        // third button.
        for (int i3 = 0; i3 < 4; i3++) {
            RadioButton radioButton2 = new RadioButton(this.activity);
            radioButton2.setText(this.smoothingOptions[i3]);
            radioButton2.setId(i3);
            if (i3 == this.selectedSmoothing) {
                radioButton2.setChecked(true);
            }
            radioGroup2.addView(radioButton2);
        }
        linearLayout.addView(radioGroup2);
            e_2 builder = new e_2(this.activity);
            ((b_2) builder.d).d =
                "Speed Settings";
            ((b_2) builder.d).s =
                linearLayout;
            builder.q("OK",
                new ConfirmClickListener(this.activity, radioGroup, radioGroup2, smoothingValues, 1));
            builder.n("Cancel",
                null);
            builder.s();
    }
}
