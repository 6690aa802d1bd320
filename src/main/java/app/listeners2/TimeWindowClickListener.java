/*
 * Binds taps on the sleep-window step to its page: option 0 opens the start-time picker, options
 * 1, 2 and any other value select card 0, 1 and 2.
 */
package app.listeners2;

import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.view.View;

import org.cydarel.paiesque.onboarding.SetupWizardActivity;

/** Closure-Relikt: bindet eine Optionskarte oder Button an Schritt und State. */
public final class TimeWindowClickListener implements View.OnClickListener {
    public TimeWindowClickListener(WizardStepPage stepPage, SetupProfile st, int target) {
        this.option = target;
        this.step = stepPage;
        this.state = st;
    }

    public final void onClick(View v) {
        switch(this.option) {
            // NOTE Listener for timing window first input
            case 0:
                WizardStepPage stepPage = step;
                SetupProfile st = state;
                stepPage.syncSelection(st);
                SetupWizardActivity activity = (SetupWizardActivity) stepPage.host;
                // The device's 24-hour setting is read once and used both for the dialog and, as
                // the flag, in TimeSetListener, which with kind 0 only forwards it to the end
                // picker.
                boolean is24HourFormat = DateFormat.is24HourFormat(activity);
                (new TimePickerDialog(activity, new TimeSetListener(stepPage, st, is24HourFormat, 0), st.sleepStartHour, st.sleepStartMinute, is24HourFormat)).show();
                return;
            // These branches only change the selected card and open no dialog.
            case 1:
                stepPage = step;
                st = state;
                stepPage.selectCard(st, 0);
                return;
            case 2:
                stepPage = step;
                st = state;
                stepPage.selectCard(st, 1);
                return;
            default:
                stepPage = step;
                st = state;
                stepPage.selectCard(st, 2);
                return;
        }
    }

    public final int option;
    public final WizardStepPage step;
    public final SetupProfile state;
}
