/*
 * Handles the positive button of two dialogs, chosen by mode, and keeps each dialog's widgets in
 * generic fields that are cast differently per mode. Mode 0 finishes a sample import: it either
 * shows the parsed samples as a pending source or saves them under a new device name through a
 * background SampleImportTask. Any other mode stores the downsampling and show-all settings and
 * then reloads the session.
 */
package app.analysis;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.Serializable;
import java.util.List;

import app.chat.ChatSyncManager;
import app.core.ContentHelper;
import app.core.DeviceDao;
import app.core.SettingsStore;
import app.concurrent.AppExecutors;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.recording.RecordingService;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {

    public final Object owner;
    public final Object source;
    public final Object options;
    public final Serializable payload;
    public final View view;
    public final CheckBox checkBox;
    public final Object extra;
    public final int mode;

    public DialogClickListener2(Object owner, Object source, Object options, Serializable payload,
                               View view, CheckBox checkBox, Object extra, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.source = source;
        this.options = options;
        this.payload = payload;
        this.view = view;
        this.checkBox = checkBox;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                {
                    AnalysisActivity activity = (AnalysisActivity) this.owner;
                    RadioButton personalButton = (RadioButton) this.source;
                    ChatSyncManager importOptions = (ChatSyncManager) this.options;
                    String mimeType = (String) this.payload;
                    EditText nameInput = (EditText) this.view;
                    CheckBox deleteDbCheckbox = (CheckBox) this.checkBox;
                    CheckBox addImportedNoteCheckbox = (CheckBox) this.extra;
                    // The field meanings differ by mode, so each case casts them to its own types
                    // before use.
                    int i = AnalysisActivity.initialMode;
                    // The personal option shows the imported samples through pendingSource and
                    // reloadSession. An empty import does nothing.
                    if (personalButton.isChecked()) {
                        DeviceDao source2 = new DeviceDao(mimeType, (List<HeartRateSample>) importOptions.context);
                        AnalysisSessionController trackController = activity.trackController;
                        if (!source2.isEmpty()) {
                            trackController.pendingSource = source2;
                            trackController.reloadSession();
                        }
                    } else {
                        String name = nameInput.getText().toString().trim();
                        // A blank or whitespace-only name keeps the dialog's data unused and only
                        // shows a short toast.
                        if (name.isEmpty()) {
                            Toast.makeText(activity, "Device name is required", 0).show();
                        } else {
                            boolean deleteDb = deleteDbCheckbox.isChecked();
                            boolean addImportedNote = addImportedNoteCheckbox.isChecked();
                            List<HeartRateSample> records = (List<HeartRateSample>) importOptions.context;
                            String metadata = (String) importOptions.holder;
                            String fileUri = (String) importOptions.listeners;
                            // The import is refused while a recording is active and runs on the
                            // executor otherwise.
                            if (RecordingService.recordingActive) {
                                Toast.makeText(activity, "Import cancelled: a recording is in progress.", Toast.LENGTH_LONG).show();
                            } else {
                                AppExecutors.getInstance().executor.execute(new SampleImportTask(activity, name, records, metadata, fileUri, addImportedNote, deleteDb));
                            }
                        }
                    }
                }
                break;
            default:
                {
                    ContentHelper contentHelper = (ContentHelper) this.owner;
                    int[] daysValues = (int[]) this.source;
                    Spinner daysSpinner = (Spinner) this.options;
                    int[] samplesValues = (int[]) this.payload;
                    Spinner samplesSpinner = (Spinner) this.view;
                    CheckBox showAllCheckbox = (CheckBox) this.checkBox;
                    SettingsStore settings = (SettingsStore) this.extra;
                    // Each spinner position indexes its parallel value array, so the arrays must
                    // line up with the spinner entries position by position.
                    int days = daysValues[daysSpinner.getSelectedItemPosition()];
                    int samples = samplesValues[samplesSpinner.getSelectedItemPosition()];
                    boolean showAll = showAllCheckbox.isChecked();
                    // The settings are written before reloadSession so the reload reads the new
                    // thresholds.
                    settings.putGeneralInt(days, "downsample_threshold_days");
                    settings.putGeneralInt(samples, "downsample_max_samples");
                    settings.putGeneralBoolean("show_all_tracks", showAll);
                    ((AnalysisSessionController) contentHelper.extra).reloadSession();
                }
                break;
        }
    }

}
