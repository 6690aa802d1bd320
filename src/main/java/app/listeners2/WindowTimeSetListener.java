/*
 * Validates the end of a sleep window against the start picked earlier and writes all four fields
 * to the profile only if it passes.
 */
package app.listeners2;

import android.widget.TextView;
import android.widget.TimePicker;

/** Prüft die gewählte Endzeit gegen die zuvor gewählte Startzeit und übernimmt das Fenster. */
public final class WindowTimeSetListener implements android.app.TimePickerDialog.OnTimeSetListener {

    public WindowTimeSetListener(WizardStepPage stepPage, int h, int m, SetupProfile st) {
        this.owner = stepPage;
        this.startHour = h;
        this.startMinute = m;
        this.state = st;
    }

    public final void onTimeSet(TimePicker view, int hour, int minute) {
        // Both times become minutes after midnight; 22:00 to 06:00 gives 1320 and 360 and fails
        // the first check, 09:00 to 11:00 gives a length of 120 and fails the second.
        int start = this.startHour * 60 + this.startMinute;
        int end = hour * 60 + minute;
        WizardStepPage stepPage = this.owner;
        SetupProfile st = this.state;
        if (end <= start) {
            // On either failure the profile keeps its old window, and the message is shown in
            // optionGroup with visibility 0, VISIBLE.
            stepPage.syncSelection(st);
            ((TextView) stepPage.optionGroup).setText("The window must lie within one calendar day: the end has to be later than the start.");
            ((TextView) stepPage.optionGroup).setVisibility(0);
            return;
        }
        if (end - start < 180) {
            stepPage.syncSelection(st);
            ((TextView) stepPage.optionGroup).setText("The window must be at least 3 hours long.");
            ((TextView) stepPage.optionGroup).setVisibility(0);
            return;
        }
        st.sleepStartHour = this.startHour;
        st.sleepStartMinute = this.startMinute;
        st.sleepEndHour = hour;
        st.sleepEndMinute = minute;
        stepPage.syncSelection(st);
    }

    public final WizardStepPage owner;
    public final int startHour;
    public final int startMinute;
    public final SetupProfile state;
}
