/*
 * Handles two kinds of click on AnalysisActivity's date range. Code 0 drops a pending source and
 * reloads, and any other code opens a range calendar. Both read the activity's trackController,
 * which holds the selection, the current dates and the pending source.
 */
package app.analysis;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.time.LocalDate;
import java.util.Collection;

import app.csvimport.CollectionFactory;
import org.cydarel.paiesque.analysis.AnalysisActivity;

public final class AnalysisRangeClickListener implements View.OnClickListener {
    public final int action;
    public final AnalysisActivity activity;

    public AnalysisRangeClickListener(AnalysisActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        AnalysisActivity activity = this.activity;
        switch (action) {
            case 0:
                AnalysisSessionController trackLoader = activity.trackController;
                // Nothing happens when there is no controller or no pending source. With a
                // selection the whole session reloads; without one only the dates reload.
                if (trackLoader != null && trackLoader.pendingSource != null) {
                    trackLoader.pendingSource = null;
                    if (trackLoader.selection != null) {
                        trackLoader.reloadSession();
                    } else {
                        trackLoader.reloadDates();
                    }
                }
                return;
            default:
                // This branch expects trackController to be set; it is not checked for null here.
                AnalysisSessionController loadController = activity.trackController;
                if (loadController.selection != null) {
                    LocalDate currentFrom = loadController.fromDate;
                    LocalDate currentTo = loadController.toDate;
                    Collection datesWithDataId = activity.activeDeviceIds;

                    RangeCalendarDialogFragment dialog = new RangeCalendarDialogFragment();
                    Bundle args = new Bundle();
                    // Dates go in as ISO yyyy-MM-dd text, and an unset date is stored as a null
                    // string rather than left out.
                    args.putString("start_date", currentFrom != null ? currentFrom.toString() : null);
                    args.putString("end_date", currentTo != null ? currentTo.toString() : null);

                    // When activeDeviceIds is null the dates_with_data key is omitted. Otherwise
                    // each element is mapped by CollectionFactory(13) and gathered into a String
                    // array by ElementFactory(3).
                    if (datesWithDataId != null) {
                        String[] datesWithData = (String[]) datesWithDataId.stream()
                                .map(new CollectionFactory(13))
                                .toArray(new ElementFactory(3));
                        args.putStringArray("dates_with_data", datesWithData);
                    }
                    dialog.setArguments(args);

                    // The listener is attached before show, so it is in place once the dialog is
                    // visible.
                    dialog.listener = new AnalysisActivityListener(activity, 2);
                    dialog.show(activity.getSupportFragmentManager(), "RangeCalendarDialog");

                } else {
                    Toast.makeText(activity, "No device selected", Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }
}
