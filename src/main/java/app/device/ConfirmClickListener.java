/*
 * A confirm-button listener shared by five dialogs. The choice field picks the branch, and the
 * host and three control slots hold branch-specific objects. Each branch reads the dialog's
 * widgets at click time, then either submits a task to the background executor or reports a
 * problem with a short toast. The analysis branch first updates a loading card on the UI thread,
 * and the chat-list branch may also request the notification permission. The four-argument
 * constructor fixes choice 0 and stores the check box in control3 and the second spinner in
 * control2, which is where case 0 reads them.
 */
package app.device;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

import app.analysis.UiActionTask;
import androidx.appcompat.app.AppCompatActivity;
import app.concurrent.AppExecutors;
import app.core.SettingsStore;
import app.health.ChatTarget;
import app.health.HealthSharingHelper;
import app.tasks.SaveNameTask;
import app.trends.ActionTask;

import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.chat.ChatListActivity;
import org.cydarel.paiesque.recording.RecordingActivity;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final int choice;
    /**
     * Typed as KeyEvent.Callback because both activities and views implement it. This lets the
     * default branch keep a text field here instead of an activity.
     */
    public final KeyEvent.Callback host;
    public final Object control1;
    public final Object control2;
    public final Object control3;

    public ConfirmClickListener(KeyEvent.Callback host, Object control1, Object control2, Object control3, int choice) {
        this.choice = choice;
        this.host = host;
        this.control1 = control1;
        this.control2 = control2;
        this.control3 = control3;
    }

    public ConfirmClickListener(RecordingActivity recordingActivity, Spinner spinner, CheckBox checkBox, Spinner spinner2) {
        this.choice = 0;
        this.host = recordingActivity;
        this.control1 = spinner;
        this.control3 = checkBox;
        this.control2 = spinner2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        String text;
        switch (this.choice) {
            case 0:
                RecordingActivity recordingActivity = (RecordingActivity) this.host;
                // The spinner's items must be Integers. The selected item is unboxed, so a null
                // selection throws NullPointerException.
                int intValue = ((Integer) ((Spinner) this.control1).getSelectedItem()).intValue();
                boolean isChecked = ((CheckBox) this.control3).isChecked();
                Spinner spinner = (Spinner) this.control2;
                Integer selectedExtra = null;
                // The second spinner is optional, and when it is absent, null is passed to
                // LegendTask. When it is present, getClass() on its selection throws
                // NullPointerException if nothing is selected, so the failure happens here rather
                // than inside the task.
                if (spinner != null) {
                    selectedExtra = (Integer) spinner.getSelectedItem();
                    selectedExtra.getClass();
                }
                int noOptions = RecordingActivity.NO_OPTIONS;
                AppExecutors.getInstance().background.execute(new LegendTask(recordingActivity, intValue, selectedExtra, isChecked));
                return;
            case 1:
                RecordingActivity recordingActivity2 = (RecordingActivity) this.host;
                // The radio button ids double as option indices.
                String source = ((RadioGroup) this.control1).getCheckedRadioButtonId() == 1 ? "gps_chip" : "location";
                // The second group's checked id indexes the float array directly, so button ids
                // must run from 0 to length-1. An id of -1 (nothing checked) throws
                // ArrayIndexOutOfBoundsException.
                float selectedValue = ((float[]) this.control3)[((RadioGroup) this.control2).getCheckedRadioButtonId()];
                int noOptions2 = RecordingActivity.NO_OPTIONS;
                AppExecutors.getInstance().background.execute(new SpeedSourceUpdater(recordingActivity2, source, selectedValue));
                return;
            case 2:
                AnalysisActivity analysisActivity = (AnalysisActivity) this.host;
                DeviceInfo2 device = (DeviceInfo2) this.control1;
                ArrayList arrayList = (ArrayList) this.control2;
                boolean isChecked2 = ((RadioButton) this.control3).isChecked();
                int mode = AnalysisActivity.initialMode;
                // The sharing flag is checked on the UI thread before any upload starts. When
                // sharing is enabled, the loading card is shown (0 is VISIBLE) and the upload task
                // runs in the background. When it is disabled, the card is hidden (8 is GONE) and
                // a short toast explains why.
                if (analysisActivity.settings.isSharingEnabled()) {
                    analysisActivity.loadingCard.setVisibility(0);
                    analysisActivity.loadingText.setText("Uploading public share…");
                    AppExecutors.getInstance().background.execute(new UiActionTask(analysisActivity, arrayList, device, isChecked2, 1));
                    return;
                }
                analysisActivity.loadingCard.setVisibility(8);
                Toast.makeText(analysisActivity, "Sharing is disabled. Enable it in Sharing settings.", 0).show();
                return;
            case 3:
                ChatListActivity chatListActivity = (ChatListActivity) this.host;
                TextInputEditText textInput = (TextInputEditText) this.control1;
                RadioGroup radioGroup = (RadioGroup) this.control2;
                SettingsStore settingsStore = (SettingsStore) this.control3;
                int noOptions3 = ChatListActivity.NO_OPTIONS;
                // A null Editable is treated as empty text, and whitespace is trimmed, so input of
                // only spaces counts as empty and the click does nothing.
                if (textInput.getText() != null) {
                    text = textInput.getText().toString().trim();
                } else {
                    text = "";
                }
                if (!text.isEmpty()) {
                    // The checked radio button's tag must hold the ChatTarget. With no button
                    // checked, the id is -1, the lookup finds no view, and getTag fails.
                    ChatTarget chatTarget = (ChatTarget) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag();
                    AppExecutors.getInstance().background.execute(new ActionTask(chatListActivity, text, settingsStore, chatTarget, 12));
                    // The task is already queued before this check, so the notification permission
                    // request does not hold it back. A result other than 0 (PERMISSION_GRANTED)
                    // launches the request through scanLauncher.
                    if (HealthSharingHelper.checkSelfPermission(chatListActivity, "android.permission.POST_NOTIFICATIONS") != 0) {
                        chatListActivity.scanLauncher.launch("android.permission.POST_NOTIFICATIONS");
                        return;
                    }
                    return;
                }
                return;
            default:
                // In this branch the host slot holds the text field and control1 holds the
                // activity, the reverse of the other branches.
                TextInputEditText textInput2 = (TextInputEditText) this.host;
                AppCompatActivity activityRef = (AppCompatActivity) this.control1;
                Runnable runnable = (Runnable) this.control2;
                Runnable runnable2 = (Runnable) this.control3;
                if (textInput2.getText() != null) {
                    text = textInput2.getText().toString().trim();
                } else {
                    text = "";
                }
                // An empty name shows a toast and runs the first runnable if there is one. A
                // non-empty name goes to SaveNameTask together with the second runnable, so the
                // first runnable is used only on the empty path.
                if (text.isEmpty()) {
                    Toast.makeText(activityRef, "Not sent: a name is needed.", 0).show();
                    if (runnable != null) {
                        runnable.run();
                        return;
                    }
                    return;
                }
                AppExecutors.getInstance().background.execute(new SaveNameTask(activityRef, text, runnable2, 11));
                return;
        }
    }
}
