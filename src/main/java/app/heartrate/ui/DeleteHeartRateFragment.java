/*
 * Builds and owns the dialog for deleting one device's heart-rate samples within a time range.
 * onCreateDialog loads devices from the database into a spinner and sets the range from today's
 * midnight to now. It also wires the time buttons to DeleteActionClickListener, and the date
 * pickers write back through DatePickerSelection. The calendars, the device list and the views are
 * public fields shared with those listeners. countSamples checks the selection and runs a count
 * task on a private single-thread executor, with the counting flag preventing overlapping counts;
 * onDestroy shuts that executor down.
 */
package app.heartrate.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.devices.DeviceInfo;
import app.dispatch.DialogActionListener;
import app.log.LogSelectionListener;
import app.tasks.HeartRateTask;
import app.trends.DataManager;
import app.trends.PaiesqueDbManager;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.cydarel.paiesque.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeleteHeartRateFragment extends DialogFragment {

    public Spinner deviceSpinner;
    public ArrayAdapter deviceAdapter;
    public Button startTimeButton;
    public Button endTimeButton;
    public TextView countPreview;
    public ProgressBar progressBar;
    /**
     * Matches the spinner's entries by index. It is replaced in onCreateDialog, and both
     * countSamples and the delete handler use it to turn a spinner position into a device id.
     */
    public ArrayList<DeviceInfo> devices = new ArrayList<>();
    /**
     * Start and end of the range in the default time zone; each becomes whole unix seconds when a
     * count or delete task is created.
     */
    public Calendar startTime = Calendar.getInstance();
    public Calendar endTime = Calendar.getInstance();
    public DataManager dataService;
    public ErrorListener listener;
    /**
     * Labels show the year, month and day followed by the 24-hour time.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    /**
     * A single thread, so count tasks run one after another, apart from the app's disk executor
     * that deletion uses.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Stops countSamples from starting a second count while one is running. Because it is
     * volatile, a write from another thread becomes visible to the UI thread.
     */
    public volatile boolean counting = false;

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        // Must be set before readDevices is called below.
        this.dataService = DataManager.getInstance(requireActivity());

        MaterialAlertDialogBuilder builder =
                new MaterialAlertDialogBuilder(requireContext());

        LayoutInflater layoutInflater = getLayoutInflater();
        // Inflated with a null parent because the dialog hosts the view, not a container.
        View view = layoutInflater.inflate(R.layout.dialog_delete_heart_rate, null);

        this.deviceSpinner = (Spinner) view.findViewById(R.id.spinner_device);
        this.startTimeButton = (Button) view.findViewById(R.id.btn_start_time);
        this.endTimeButton = (Button) view.findViewById(R.id.btn_end_time);
        this.countPreview = (TextView) view.findViewById(R.id.tv_count_preview);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progress_count);

        /* Set up device spinner */
        ArrayList<String> arrayList = new ArrayList<>();
        this.deviceAdapter = new ArrayAdapter<String>(requireActivity(),
            android.R.layout.simple_spinner_item, arrayList);

        this.deviceAdapter
            .setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        this.deviceSpinner.setAdapter(this.deviceAdapter);
        this.deviceSpinner.setOnItemSelectedListener(
            new LogSelectionListener(4, this));

        /* Set up time pickers */
        this.startTimeButton
            .setOnClickListener(
                new DeleteActionClickListener(this, 0));

        this.endTimeButton
            .setOnClickListener(
                new DeleteActionClickListener(this, 1));

        /* Load devices */
        this.devices = ((PaiesqueDbManager)this.dataService.dbManager).readDevices();
        ArrayList<String> deviceNames = new ArrayList<>();
        for (DeviceInfo device : this.devices) {
            deviceNames.add(device.getName());
        }
        // With no devices, the placeholder sits at position 0, which is outside the empty devices
        // list, so the count and the delete both treat it as no device selected.
        if (deviceNames.isEmpty()) {
            deviceNames.add("No devices available");
            this.deviceSpinner.setEnabled(false);
        }
        this.deviceAdapter.clear();
        this.deviceAdapter.addAll(deviceNames);
        this.deviceAdapter.notifyDataSetChanged();

        /* Default start time to beginning of today */
        this.startTime.set(Calendar.HOUR_OF_DAY, 0);
        this.startTime.set(Calendar.MINUTE, 0);
        this.startTime.set(Calendar.SECOND, 0);

        /* Default end time to right now */
        this.endTime = Calendar.getInstance();

        updateTimeLabels();

        builder.setTitle("Delete Heart Rate Data")
                .setView(view)
                .setPositiveButton("Delete", null)
                .setNegativeButton("Cancel", new DialogActionListener(5, this));

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DeleteDialogShowListener(this, dialog));

        return dialog;
    }

    /**
     * Opens a date picker preset to the chosen calendar's current instant. DatePickerSelection
     * later writes the picked day back into that same calendar object.
     */
    public final void showDatePicker(boolean isStart) {
        Calendar target;
        if (isStart) {
            target = this.startTime;
        } else {
            target = this.endTime;
        }

        String titleText = isStart ? "Select Start Date" : "Select End Date";

        long timeInMillis = target.getTimeInMillis();

        MaterialDatePicker<Long> datePicker = MaterialDatePicker.Builder.datePicker()
                .setTitleText(titleText)
                .setSelection(timeInMillis)
                .build();

        DatePickerSelection listener = new DatePickerSelection(this, target, isStart);
        datePicker.addOnPositiveButtonClickListener(listener);

        // Shown through the parent fragment manager under a fixed tag.
        datePicker.show(this.getParentFragmentManager(), "date_picker");
    }

    /**
     * Checks the selection, then starts a background count. Each failed check updates the preview
     * text and disables the delete button. For example, a start of 10:00 and an end of 09:00 on
     * the same day fails the second check.
     */
    public final void countSamples() {
        int deviceId;
        int selectedPosition = this.deviceSpinner.getSelectedItemPosition();

        if (selectedPosition >= 0 && selectedPosition < this.devices.size()) {
            deviceId = (int) this.devices.get(selectedPosition).id;
        } else {
            deviceId = -1;
        }

        if (deviceId == -1) {
            this.countPreview.setText("Select a device");
            setDeleteEnabled(false);
            return;
        }

        if (this.startTime.getTimeInMillis() >= this.endTime.getTimeInMillis()) {
            this.countPreview.setText("End time must be after start time");
            setDeleteEnabled(false);
            return;
        }

        // While a count is running this call does nothing, so a change made during that count is
        // not recounted by this call.
        if (this.counting) return;
        this.counting = true;
        this.progressBar.setVisibility(View.VISIBLE);
        this.countPreview.setText("Counting samples...");

        long startUnix = this.startTime.getTimeInMillis() / 1000;
        long endUnix = this.endTime.getTimeInMillis() / 1000;

        this.executor.execute(
            new HeartRateTask(this, deviceId, startUnix, endUnix, 2));
    }

    /**
     * Does nothing when the dialog or its positive button does not exist yet, so it can be called
     * before the dialog is shown.
     */
    public final void setDeleteEnabled(boolean enable) {
        AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null) {
            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (button != null) {
                button.setEnabled(enable);
            }
        }
    }

    /**
     * Called after the dialog is built and after each date pick. It only sets text; the recount is
     * started separately.
     */
    public final void updateTimeLabels() {
        this.startTimeButton.setText(
            new StringBuilder().append("Start: ").append(this.dateFormat.format(this.startTime.getTime())).toString());

        this.endTimeButton.setText(
            new StringBuilder().append("End: ").append(this.dateFormat.format(this.endTime.getTime())).toString());

    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement ErrorListener. If it does not, attaching fails
            // with a ClassCastException.
            this.listener = (ErrorListener) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement DeleteListener");
        }
    }

    /**
     * shutdown lets a queued or running count finish but accepts no new tasks; a later execute
     * call would throw RejectedExecutionException.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (this.executor != null && !this.executor.isShutdown()) {
            this.executor.shutdown();
        }
    }
}
