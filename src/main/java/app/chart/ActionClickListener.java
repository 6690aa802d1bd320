/*
 * Turns one click into one of fifteen UI actions, picked by the integer action code given at
 * construction, so a single listener class serves wizard steps, calendars, map settings, server
 * pickers, chat messages and group screens. Each branch casts target and argument to the types it
 * expects, so the code and the two objects must match or onClick throws ClassCastException. A
 * branch acts on the target at once, opens a dialog whose buttons go to a DialogClickListener with
 * its own code, starts an activity, or hands work to the background executor. Codes 0 to 13 have
 * their own cases, and every other code falls to the leave-group confirmation.
 */
package app.chart;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.Slider;

import app.device.BleDeviceInfoFragment;

import app.analysis.BackgroundTask;
import app.analysis.CalendarMonthBuilder;
import app.analysis.DatePickTarget;
import app.analysis.Device;
import app.analysis.DialogClickListener;
import app.analysis.LabelledSelection;
import app.analysis.MapDownloadTask;
import app.analysis.MapSettingsFragment;
import app.analysis.RangeCalendarDialogFragment;
import app.analysis.TileServer;

import app.chat.ChatMessage;
import app.chat.ConversationInfo;
import app.chat.MessageAdapter;
import app.chat.MessageTask;
import app.chat.ChatMessage2;

import app.concurrent.AppExecutors;

import app.explain.Explanations;

import app.health.EntryKey;
import app.health.HealthSharingHelper;
import app.health.ServerConfig;

import app.onboarding.SetupStep;
import app.onboarding.StepClickHandler;

import app.server.ServerSettingsPresenter;

import intensity.IntensityWindowsBinder;

import text.UrlHelper;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.analysis.MapDownloadService;
import org.cydarel.paiesque.chat.ChatActivity;
import org.cydarel.paiesque.chat.ChatListActivity;
import org.cydarel.paiesque.chat.GroupInfoActivity;
import org.cydarel.paiesque.chat.MediaViewerActivity;
import org.cydarel.paiesque.onboarding.SetupWizardActivity;
import org.cydarel.paiesque.recording.RecordingActivity;
import org.cydarel.paiesque.settings.PolarizedSettingsActivity;

public final class ActionClickListener implements View.OnClickListener {

    /**
     * Selects the branch of onClick and has meaning only through the cases of its switch.
     */
    public final int action;
    /**
     * Object the chosen branch acts on, cast to a different type per code: a fragment, activity,
     * adapter, binder, presenter or dialog.
     */
    public final Object target;
    /**
     * Extra input for the branch, such as a date, step, address, server list, message or, for code
     * 9, a Runnable.
     */
    public final Object argument;

    /**
     * The parameter order is target, action, argument, while the fields are declared with action
     * first.
     */
    public ActionClickListener(Object target, int action, Object argument) {
        this.action = action;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Shortcut for the attachment click on a chat message: it always uses code 11 with the
     * ChatMessage as argument, the branch that opens or downloads the attachment.
     */
    public ActionClickListener(MessageAdapter adapter, ChatMessage2 message, ChatMessage chatMessage) {
        this(adapter, 11, chatMessage);
    }

    @Override
    public void onClick(View v) {
        int action = this.action;
        Object targetValue = target;
        Object argValue = argument;
        switch (action) {
            case 0: {
                DayDetailView fragment = (DayDetailView) targetValue;
                DailyValues day = (DailyValues) argValue;
                // Narrows the day detail chart to the single clicked day by passing a one-element
                // list.
                fragment.selectDates(Collections.singletonList(day.date));
                return;
            }
            case 1: {
                StepClickHandler handler = (StepClickHandler) targetValue;
                SetupStep item = (SetupStep) argValue;
                SetupWizardActivity activity = (SetupWizardActivity) handler.a;
                SetupStep[] steps;
                // The step list searched depends on whether the draft is in quick setup, which
                // uses SHORT_STEPS instead of FULL_STEPS.
                if (activity.draft.quickSetup) {
                    steps = SetupWizardActivity.SHORT_STEPS;
                } else {
                    steps = SetupWizardActivity.FULL_STEPS;
                }
                int index = -1;
                // Steps are compared by identity, so the clicked item must be the same instance
                // held in the step array.
                for (int i = 0; i < steps.length; i++) {
                    if (steps[i] == item) {
                        index = i;
                        break;
                    }
                }
                // A step missing from the short flow switches back to the full flow.
                if (index < 0) {
                    activity.draft.quickSetup = false;
                    SetupStep[] fullSteps = SetupWizardActivity.FULL_STEPS;
                    for (int i = 0; i < fullSteps.length; i++) {
                        if (fullSteps[i] == item) {
                            index = i;
                            break;
                        }
                    }
                }
                // If the step is in neither list the index stays -1 and is stored as it is;
                // showStep runs only after stepIndex and, when changed, quickSetup are set.
                activity.stepIndex = index;
                activity.showStep();
                return;
            }
            case 2: {
                RecordingActivity activity = (RecordingActivity) targetValue;
                String address = (String) argValue;
                BleDeviceInfoFragment sheet = new BleDeviceInfoFragment();
                Bundle bundle = new Bundle();
                // The address goes into the arguments Bundle under the key "mac", so the sheet
                // keeps it when the fragment is recreated.
                bundle.putString("mac", address);
                sheet.setArguments(bundle);
                sheet.show(activity.getSupportFragmentManager(), "BleDeviceInfoSheet");
                return;
            }
            case 3: {
                CalendarMonthBuilder builder = (CalendarMonthBuilder) targetValue;
                LocalDate date = (LocalDate) argValue;
                // DatePickTarget works out from the listener's owner and index which calendar of
                // the range dialog the month belongs to; which 0 is the start calendar, any other
                // value the end calendar.
                DatePickTarget pickTarget = new DatePickTarget(builder.listener.owner, builder.listener.index);
                int which = pickTarget.which;
                RangeCalendarDialogFragment dialog = pickTarget.dialog;
                switch (which) {
                    case 0:
                        // Only the grid of the side whose date changed is redrawn.
                        dialog.startDate = date;
                        dialog.updateStartGrid();
                        break;
                    default:
                        dialog.endDate = date;
                        dialog.updateEndGrid();
                        break;
                }
                return;
            }
            case 4: {
                MapSettingsFragment fragment = (MapSettingsFragment) targetValue;
                // The fragment's listener must be an AnalysisActivity, whose map settings
                // controller opens the editor for the clicked tile server.
                TileServer server = (TileServer) argValue;
                ((AnalysisActivity) fragment.listener).mapSettingsController.showServerEditor(server);
                return;
            }
            case 5: {
                MapSettingsFragment fragment = (MapSettingsFragment) targetValue;
                Device region = (Device) argValue;
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.requireContext());
                builder.setTitle("Delete offline map");
                builder.setMessage("Delete " + region.name + "?");
                // Only Delete goes on to the DialogClickListener with code 2 and the region;
                // Cancel has no listener and just closes the dialog.
                builder.setPositiveButton("Delete", new DialogClickListener(fragment, 2, region));
                builder.setNegativeButton("Cancel", null);
                builder.show();
                return;
            }
            case 6: {
                MapSettingsFragment fragment = (MapSettingsFragment) targetValue;
                String key = (String) argValue;
                MapDownloadService service = fragment.downloadService;
                // Without a bound download service the click does nothing.
                if (service != null) {
                    ConcurrentHashMap downloads = service.activeDownloads;
                    LabelledSelection task = (LabelledSelection) downloads.get(key);
                    // The entry is removed from the active downloads before the MapDownloadTask
                    // with code 0 is posted to the service's main handler, so that task runs later
                    // on the handler's thread and finds the key already gone.
                    downloads.remove(key);
                    service.mainHandler.post(new MapDownloadTask(service, key, 0));
                }
                return;
            }
            case 7: {
                IntensityWindowsBinder binder = (IntensityWindowsBinder) targetValue;
                PolarizedSettingsActivity activity = (PolarizedSettingsActivity) argValue;
                // Slider values are floats and are rounded to whole percents, e.g. 79.6 becomes 80
                // and 79.4 becomes 79.
                int vtPercent = Math.round(((Slider) binder.firstSlider).getValue());
                int sitPercent = Math.round(((Slider) binder.secondSlider).getValue());
                // A checked first radio option selects the volume-based distribution.
                boolean volume = ((RadioButton) binder.firstOption).isChecked();
                HealthSharingHelper.showExplanationDialog(activity,
                        Explanations.intensityDistribution(vtPercent, sitPercent, volume, binder.applyFlag), null);
                return;
            }
            case 8: {
                ServerSettingsPresenter presenter = (ServerSettingsPresenter) targetValue;
                ArrayList<ServerConfig> servers = (ArrayList<ServerConfig>) argValue;
                // One slot more than there are servers, for the trailing "Other server…" entry;
                // with two servers the items are server 0, server 1 and "Other server…" at index
                // 2.
                String[] items = new String[servers.size() + 1];
                for (int i = 0; i < servers.size(); i++) {
                    ServerConfig server = servers.get(i);
                    // Each label is the shortened URL, with " (in use)" appended when that server
                    // is enabled.
                    items[i] = UrlHelper.shortForm(server.url) + (server.enabled ? " (in use)" : "");
                }
                items[servers.size()] = "Other server…";
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder((AppCompatActivity) presenter.activity);
                builder.setTitle("Change server");
                // The DialogClickListener with code 3 gets the same list the labels were built
                // from, in the same order.
                DialogClickListener listener = new DialogClickListener(presenter, 3, servers);
                builder.setItems(items, listener);
                builder.show();
                return;
            }
            case 9: {
                f5.e_2 dialog = (f5.e_2) targetValue;
                Runnable action1 = (Runnable) argValue;
                // The target is dismissed first, and the runnable runs after that call returns.
                dialog.dismiss();
                action1.run();
                return;
            }
            case 10: {
                MessageAdapter adapter = (MessageAdapter) targetValue;
                ChatMessage2 message = (ChatMessage2) argValue;
                ChatActivity activity = adapter.activity;
                // The work for this message runs as BackgroundTask code 18 on the shared
                // background executor, off the UI thread.
                AppExecutors.get().background.execute(new BackgroundTask(activity, 18, message));
                return;
            }
            case 11: {
                MessageAdapter adapter = (MessageAdapter) targetValue;
                ChatMessage msg = (ChatMessage) argValue;
                ChatActivity activity = adapter.activity;
                // If a file exists at the local path, it opens at once in MediaViewerActivity,
                // keyed by the message id under "attachment".
                if (msg.localPath != null && new File(msg.localPath).exists()) {
                    String baseName = msg.id;
                    activity.startActivity(new Intent(activity, MediaViewerActivity.class)
                            .putExtra("attachment", baseName));
                } else if (msg.state != 1) {
                    // Otherwise a MessageTask with code 0 runs in the background; messages whose
                    // state is 1 are left unchanged.
                    AppExecutors.get().background.execute(new MessageTask(activity, msg, 0));
                }
                return;
            }
            case 12: {
                Context context = (ChatListActivity) targetValue;
                EntryKey group = (EntryKey) argValue;
                // Group chats are opened with the group id and the kind "g".
                context.startActivity(ChatActivity.createIntent(context, group.id, "g"));
                return;
            }
            case 13: {
                Context context = (ChatListActivity) targetValue;
                ConversationInfo chat = (ConversationInfo) argValue;
                // Here the conversation supplies both the name and the kind of chat.
                context.startActivity(ChatActivity.createIntent(context, chat.groupName, chat.kind));
                return;
            }
            default: {
                // Reached for code 14 and for every other code outside 0 to 13.
                GroupInfoActivity activity = (GroupInfoActivity) targetValue;
                EntryKey group = (EntryKey) argValue;
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                String title = "Leave " + group.id + "?";
                builder.setTitle(title);
                builder.setMessage("Deletes the group's messages, photos, videos and the recordings you received through it from this phone, and stops sending to it. What you sent stays on the servers until it expires. You can join again with the same name.");
                // Leaving happens only through Leave, via DialogClickListener code 6 with the
                // group; Cancel just closes the dialog.
                builder.setPositiveButton("Leave", new DialogClickListener(activity, 6, group));
                builder.setNegativeButton("Cancel", null);
                builder.show();
                return;
            }
        }
    }
}
