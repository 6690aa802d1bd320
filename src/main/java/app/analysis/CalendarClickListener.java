/*
 * Handles clicks in a range calendar dialog, with the behaviour chosen by the action code fixed at
 * construction. Codes 0 to 3 move the start or end grid one month back or forward and redraw that
 * grid. Code 4 resets both ends of the range to the latest day with data and shows its month in
 * both grids. Any other code applies the chosen range to the activity's session controller and
 * closes the dialog. All state it reads and changes lives on the owning fragment.
 */
package app.analysis;

import android.view.View;

import java.util.Collections;

public final class CalendarClickListener implements View.OnClickListener {

    /**
     * Values 0 to 4 select a fixed action in onClick; every other value, including negatives,
     * falls to the apply-and-dismiss branch.
     */
    public final int action;
    public final RangeCalendarDialogFragment owner;

    public CalendarClickListener(RangeCalendarDialogFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override public void onClick(View view) {
        switch (action) {
            case 0:
                owner.startGrid.month = owner.startGrid.month.minusMonths(1);
                owner.updateStartGrid();
                return;
            case 1:
                owner.startGrid.month = owner.startGrid.month.plusMonths(1);
                owner.updateStartGrid();
                return;
            case 2:
                owner.endGrid.month = owner.endGrid.month.minusMonths(1);
                owner.updateEndGrid();
                return;
            case 3:
                owner.endGrid.month = owner.endGrid.month.plusMonths(1);
                owner.updateEndGrid();
                return;
            case 4: {
                // Collections.max picks the most recent date in datesWithData; with a null or
                // empty set, today is used instead.
                java.time.LocalDate latest = (owner.datesWithData != null && !owner.datesWithData.isEmpty())
                        ? Collections.max(owner.datesWithData) : java.time.LocalDate.now();
                owner.startDate = latest;
                owner.endDate = latest;
                java.time.YearMonth initMonth = CalendarMonthBuilder.initialMonth(latest, owner.datesWithData);
                owner.startGrid.month = initMonth;
                owner.endGrid.month = initMonth;
                // Both grids are redrawn because both months were just changed.
                owner.updateStartGrid();
                owner.updateEndGrid();
                return;
            }
            default: {
                RangeCalendarDialogFragment d = owner;
                if (d.listener != null) {
                    java.time.LocalDate start = d.startDate;
                    java.time.LocalDate end = d.endDate;
                    AnalysisSessionController ctrl = d.listener.activity.trackController;
                    // The range replaces a selected day only when both ends are set.
                    // The dialog is still dismissed when either end is null or there is no listener.
                    if (start != null && end != null) {
                        ctrl.fromDate = start;
                        ctrl.toDate = end;
                        ctrl.reloadSession();
                    }
                }
                d.dismiss();
            }
        }
    }
}
