/*
 * Receives a picked time: kind 0 treats it as the start of the wizard's sleep window and opens a
 * second picker for the end, any other kind writes it into a Calendar for the heart-rate delete
 * screen.
 */
package app.listeners2;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

import org.cydarel.paiesque.onboarding.SetupWizardActivity;

import app.heartrate.ui.DeleteHeartRateFragment;

/** Closure-Relikt: nimmt eine gewählte Uhrzeit entgegen, je nach kind für den Assistenten oder das Löschfenster. */
public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

    public TimeSetListener(Object obj1, Object obj2, boolean is24Format, int source) {
        this.kind = source;
        this.target = obj1;
        this.state = obj2;
        this.is24Hour = is24Format;
    }

    public final void onTimeSet(TimePicker view, int hour, int minute) {
        switch(kind) {
            case 0:
                // The start is not stored yet; it travels in WindowTimeSetListener, and the end
                // picker opens at the profile's current end.
                WizardStepPage stepPage = (WizardStepPage) target;
                SetupProfile st = (SetupProfile) state;
                (new TimePickerDialog((SetupWizardActivity) stepPage.host, new WindowTimeSetListener(stepPage, hour, minute, st), st.sleepEndHour, st.sleepEndMinute, is24Hour)).show();
                return;
            default:
                DeleteHeartRateFragment fragment = (DeleteHeartRateFragment) target;
                Calendar time = (Calendar) state;
                // Fields 11, 12 and 13 are Calendar.HOUR_OF_DAY, MINUTE and SECOND; milliseconds
                // are left as they were.
                time.set(11, hour);
                time.set(12, minute);
                time.set(13, 0);
                // Here the flag tells whether the start or the end time was picked.
                if (is24Hour) {
                    fragment.startTime = time;
                } else {
                    fragment.endTime = time;
                }

                // Labels are refreshed and samples recounted after either bound changes.
                fragment.updateTimeLabels();
                fragment.countSamples();
        }
    }

    public final int kind;
    public final Object target;
    public final Object state;
    public final boolean is24Hour;
}
