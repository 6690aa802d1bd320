/*
 * Shows two month grids, one for a range start and one for a range end, in a Material alert
 * dialog. onCreate reads the dates and the set of dates that have data from the arguments and
 * fills in defaults. onCreateDialog then builds both grids and wires the navigation, clear and
 * apply buttons. updateStartGrid and updateEndGrid redraw a grid from its builder's current month,
 * so they need onCreateDialog to have run first.
 */
package app.analysis;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.Collections;
import java.util.HashSet;

import org.cydarel.paiesque.R;

public class RangeCalendarDialogFragment extends androidx.fragment.app.DialogFragment {

    public LocalDate startDate;
    public LocalDate endDate;
    /**
     * Stays null when the arguments carry no "dates_with_data" array. It is passed to both grids
     * as is.
     */
    public HashSet<LocalDate> datesWithData;
    public AnalysisActivityListener listener;

    /**
     * Null until onCreateDialog runs. The update methods read these fields and the view fields
     * below without checks.
     */
    public CalendarMonthBuilder startGrid;
    public CalendarMonthBuilder endGrid;
    public LinearLayout startGridContainer;
    public LinearLayout endGridContainer;
    public TextView startMonthYear;
    public TextView endMonthYear;
    public Button clearButton;
    public Button applyButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            String startDateStr = args.getString("start_date");
            // Dates are ISO-8601 strings of the form yyyy-MM-dd. A malformed string makes parse
            // throw and fails the fragment's creation.
            startDate = startDateStr != null ? LocalDate.parse(startDateStr) : null;

            String endDateStr = args.getString("end_date");
            endDate = endDateStr != null ? LocalDate.parse(endDateStr) : null;

            String[] dateArray = args.getStringArray("dates_with_data");
            if (dateArray != null) {
                datesWithData = new HashSet<>();
                for (String dateStr : dateArray) {
                    datesWithData.add(LocalDate.parse(dateStr));
                }
            }
        }

        // Without a start date, the latest date that has data is used, or today if no such dates
        // are known.
        if (startDate == null) {
            startDate = (datesWithData != null && !datesWithData.isEmpty())
                ? Collections.max(datesWithData)
                : LocalDate.now();
        }

        if (endDate == null) {
            // With no end date the range covers the start day alone.
            endDate = startDate;
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_range_calendar, null);

        startGridContainer = dialogView.findViewById(R.id.start_grid_container);
        endGridContainer = dialogView.findViewById(R.id.end_grid_container);
        startMonthYear = dialogView.findViewById(R.id.tv_start_month_year);
        endMonthYear = dialogView.findViewById(R.id.tv_end_month_year);

        Button btnPrevStart = dialogView.findViewById(R.id.btn_prev_start);
        Button btnNextStart = dialogView.findViewById(R.id.btn_next_start);
        Button btnPrevEnd = dialogView.findViewById(R.id.btn_prev_end);
        Button btnNextEnd = dialogView.findViewById(R.id.btn_next_end);
        clearButton = dialogView.findViewById(R.id.btn_clear);
        applyButton = dialogView.findViewById(R.id.btn_apply);

        // Each grid opens on the month chosen by initialMonth for its own date. The IndexedOwner
        // index, 0 for start and 1 for end, tells the builder which side it reports to.
        startGrid = new CalendarMonthBuilder(requireContext(), datesWithData, new IndexedOwner(this, 0), CalendarMonthBuilder.initialMonth(startDate, datesWithData));
        endGrid = new CalendarMonthBuilder(requireContext(), datesWithData, new IndexedOwner(this, 1), CalendarMonthBuilder.initialMonth(endDate, datesWithData));

        updateStartGrid();
        updateEndGrid();

        // Each button gets a CalendarClickListener with its own index, 0 through 5, and that index
        // selects the action taken.
        btnPrevStart.setOnClickListener(new CalendarClickListener(this, 0));
        btnNextStart.setOnClickListener(new CalendarClickListener(this, 1));
        btnPrevEnd.setOnClickListener(new CalendarClickListener(this, 2));
        btnNextEnd.setOnClickListener(new CalendarClickListener(this, 3));

        clearButton.setOnClickListener(new CalendarClickListener(this, 4));

        applyButton.setOnClickListener(new CalendarClickListener(this, 5));

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle("Select date range");
        builder.setView(dialogView);
        return builder.create();
    }

    public final void updateStartGrid() {
        startMonthYear.setText(startGrid.month.format(CalendarMonthBuilder.monthFormatter));
        // Old views are removed first so the container holds exactly one month grid after each
        // refresh.
        startGridContainer.removeAllViews();
        startGridContainer.addView(startGrid.buildMonth(startDate));
    }

    public final void updateEndGrid() {
        endMonthYear.setText(endGrid.month.format(CalendarMonthBuilder.monthFormatter));
        endGridContainer.removeAllViews();
        endGridContainer.addView(endGrid.buildMonth(endDate));
    }
}
