/*
 * Shows the public live-track settings dialog when run. When group sharing is off, only a prompt
 * pointing to Sharing settings appears. Otherwise a vertical form is built with an enable box,
 * group or personal scope, channel spinner, position-only box and read-only link. The selected
 * channel lives in a one-element array shared by the ActionTask that refreshes the link, the
 * spinner listener and the save listener. Spinner changes are therefore seen by Save without
 * further wiring.
 */
package app.analysis;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.device.ActionTask;
import app.device.ChoiceClickListener;
import app.listeners2.CompoundButtonListener;
import app.listeners2.RadioGroupListener;
import org.cydarel.paiesque.analysis.AnalysisActivity;

/**
 * Dialog for configuring public live track sharing: enable/disable, channel
 * selection, personal vs group-wide scope, and position-only mode.
 */
public final class PublicLiveTrackDialog implements Runnable {

    public final AnalysisActivity activity;
    public final boolean liveEnabled;
    public final boolean groupEnabled;
    public final boolean personalLink;
    public final String shareLink;
    public final LinkedHashMap channels;
    public final String selectedChannel;
    public final boolean positionOnly;

    public PublicLiveTrackDialog(
            AnalysisActivity activity,
            boolean liveEnabled,
            boolean groupEnabled,
            boolean personalLink,
            String shareLink,
            LinkedHashMap channels,
            String selectedChannel,
            boolean positionOnly) {
        this.activity = activity;
        this.liveEnabled = liveEnabled;
        this.groupEnabled = groupEnabled;
        this.personalLink = personalLink;
        this.shareLink = shareLink;
        this.channels = channels;
        this.selectedChannel = selectedChannel;
        this.positionOnly = positionOnly;
    }

    @Override
    public final void run() {
        int mode = AnalysisActivity.initialMode;

        // Fall back to the first known channel when the stored one is gone
        String channel;
        // An empty channel map leaves the channel as an empty string.
        if (channels.containsKey(this.selectedChannel)) {
            channel = this.selectedChannel;
        } else if (channels.isEmpty()) {
            channel = "";
        } else {
            channel = (String) channels.keySet().iterator().next();
        }
        // A one-element array so the listeners created below can change the chosen channel and all
        // see the change.
        String[] publicLiveSelectedChannel = new String[]{channel};

        // With group sharing off, nothing else is built, and the dialog offers only the Sharing
        // settings button and Cancel.
        if (!groupEnabled) {
            MaterialAlertDialogBuilder groupOffBuilder = new MaterialAlertDialogBuilder(this.activity);
            groupOffBuilder.setTitle("Group sharing is off");
            groupOffBuilder.setMessage("Public live sharing uploads the current session to the "
                    + "first server of your list. Turn on sharing in Sharing settings first.");
            AnalysisActivity openSharing = this.activity;
            groupOffBuilder.setPositiveButton("Open Sharing settings", new ActionClickListener(openSharing, 1));
            groupOffBuilder.setNegativeButton("Cancel", null);
            groupOffBuilder.show();
            return;
        }

        LinearLayout root = new LinearLayout(this.activity);
        // 1 is LinearLayout.VERTICAL, and the padding values are in pixels.
        root.setOrientation(1);
        root.setPadding(48, 16, 48, 0);

        CheckBox enableBox = new CheckBox(this.activity);
        enableBox.setText("Enable public live track");
        enableBox.setChecked(this.liveEnabled);
        root.addView(enableBox);

        TextView description = new TextView(this.activity);
        description.setText("While recording, an unencrypted copy of the current session "
                + "is uploaded to the server every few seconds. Anyone with the link can "
                + "watch in real time, and can see your physiological parameters "
                + "(resting HR, max HR, sex, fitness level, lactate values).");
        description.setTextSize(12.0f);
        description.setPadding(0, 8, 0, 12);
        root.addView(description);

        TextView scopeLabel = new TextView(this.activity);
        scopeLabel.setText("Broadcast to:");
        scopeLabel.setTextSize(13.0f);
        scopeLabel.setPadding(0, 0, 0, 4);
        root.addView(scopeLabel);

        RadioGroup scopeGroup = new RadioGroup(this.activity);
        scopeGroup.setOrientation(1);

        RadioButton groupRadio = new RadioButton(this.activity);
        groupRadio.setText("Group link (opens all public shares in the group)");
        scopeGroup.addView(groupRadio);
        RadioButton personalRadio = new RadioButton(this.activity);
        personalRadio.setText("Personal link (only your own shares)");
        scopeGroup.addView(personalRadio);
        if (this.personalLink) {
            personalRadio.setChecked(true);
        } else {
            groupRadio.setChecked(true);
        }
        root.addView(scopeGroup);

        Spinner channelSpinner = new Spinner(this.activity);
        ArrayList channelList = new ArrayList(channels.keySet());
        ArrayAdapter channelAdapter = new ArrayAdapter<>(
                this.activity, android.R.layout.simple_spinner_item, channelList);
        channelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        channelSpinner.setAdapter(channelAdapter);
        // indexOf gives -1 for an empty or unknown channel, and Math.max turns that into position
        // 0.
        int selectedIndex = channelList.indexOf(publicLiveSelectedChannel[0]);
        channelSpinner.setSelection(Math.max(0, selectedIndex));
        // The spinner is shown only when there is a real choice, but its listener is attached
        // either way.
        if (channelList.size() > 1) {
            root.addView(channelSpinner);
        }
        // With no channels the group option cannot be picked.
        if (channelList.isEmpty()) {
            groupRadio.setEnabled(false);
        }

        CheckBox positionOnlyBox = new CheckBox(this.activity);
        positionOnlyBox.setText("Position only (no heart rate, no track)");
        positionOnlyBox.setChecked(this.positionOnly);
        root.addView(positionOnlyBox);

        TextView linkLabel = new TextView(this.activity);
        linkLabel.setTextSize(13.0f);
        // Style 1 is Typeface.BOLD. The label and QR hint get no text here because updateGroupUi
        // fills them.
        linkLabel.setTypeface(linkLabel.getTypeface(), 1);
        linkLabel.setPadding(0, 8, 0, 0);
        root.addView(linkLabel);

        // The starting link is the personal share link, or the chosen channel's link for group
        // scope, or an empty string.
        String currentLink = this.personalLink
                ? shareLink
                : (String) channels.getOrDefault(publicLiveSelectedChannel[0], "");
        EditText linkField = new EditText(this.activity);
        linkField.setText(currentLink);
        // A null key listener makes the field read-only while leaving its text selectable for
        // copying.
        linkField.setKeyListener(null);
        linkField.setSingleLine(false);
        linkField.setTextIsSelectable(true);
        root.addView(linkField);

        TextView inactiveNote = new TextView(this.activity);
        inactiveNote.setText("This link is not active yet. Check \"Enable public live track\" to start "
                + "publishing.");
        inactiveNote.setTextSize(12.0f);
        inactiveNote.setPadding(0, 6, 0, 0);
        root.addView(inactiveNote);

        TextView qrHint = new TextView(this.activity);
        qrHint.setTextSize(12.0f);
        qrHint.setPadding(0, 8, 0, 0);
        root.addView(qrHint);

        root.addView(this.activity.createCopyShareRow(linkField));

        TextView takesEffectNote = new TextView(this.activity);
        takesEffectNote.setText("Changing the channel while a recording is active takes "
                + "effect on the next upload.");
        takesEffectNote.setTextSize(12.0f);
        takesEffectNote.setPadding(0, 12, 0, 0);
        root.addView(takesEffectNote);

        ActionTask updateGroupUi = new ActionTask(
                personalRadio, linkField, shareLink, channels,
                publicLiveSelectedChannel, linkLabel, qrHint);
        // Run once now so the label, hint and link match the initial scope before any listener
        // fires.
        updateGroupUi.run();

        scopeGroup.setOnCheckedChangeListener(new RadioGroupListener(1, updateGroupUi));

        channelSpinner.setOnItemSelectedListener(new SpinnerSelectionListener2(
                publicLiveSelectedChannel, channelList, updateGroupUi));

        // 8 is View.GONE and 0 is View.VISIBLE, so the not-active note appears only while live
        // sharing is off.
        inactiveNote.setVisibility(this.liveEnabled ? 8 : 0);
        enableBox.setOnCheckedChangeListener(new CompoundButtonListener(3, inactiveNote));

        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this.activity);
        dialogBuilder.setTitle("Public live track");
        dialogBuilder.setView(root);

        // Save passes the widgets and the shared channel holder to ChoiceClickListener with kind
        // 2, and Close dismisses the dialog without saving.
        ChoiceClickListener saveListener = new ChoiceClickListener(
                this.activity, enableBox, personalRadio, positionOnlyBox,
                publicLiveSelectedChannel, 2);
        dialogBuilder.setPositiveButton("Save", saveListener);
        dialogBuilder.setNegativeButton("Close", null);
        dialogBuilder.show();
    }
}
