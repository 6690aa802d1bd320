/*
 * Runs one of three deferred jobs, chosen by the constructor used. The jobs are ending live
 * uploads for a recording service's devices, filling a media viewer with a photo, video or file
 * card plus a top bar, and rebuilding a group info screen. Each constructor sets type and stores
 * its arguments in the same five generic fields, so what a field holds depends on type. run casts
 * the fields back and switches on type. Type 0 falls to the default branch, so any type other than
 * 1 or 2 is treated as the upload job, and that job sleeps while waiting, blocking whatever thread
 * calls run.
 */
package app.device;

import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.analysis.CheckedActionListener;
import app.analysis.HeartRateSample;
import app.analysis.RadioCheckListener;
import app.callback.CallbackRunner;
import app.chart.ActionClickListener;
import app.chat.ChatMessage;
import app.chat.GroupShareUploader;
import app.chat.MediaViewerClickListener;
import app.chat.Member;
import app.chat.MessageAdapter;
import app.chat.VideoPreparedListener;
import app.dispatch2.DispatchRunnable;
import app.health.ChatTarget;
import app.health.EntryKey;
import app.health.ServerConfig;
import app.heartrate.ui.ZoomableImageView;
import app.listeners2.DispatchClickListener;
import app.log.AppLogger;
import app.core.DispatchHolder;
import app.core.ContentHelper;
import app.core.SettingsStore;
import app.task.LabelFormatter;
import app.text.NameFormatter;
import app.util.DateUtils2;

import org.cydarel.paiesque.R;
import org.cydarel.paiesque.chat.GroupInfoActivity;
import org.cydarel.paiesque.chat.MediaViewerActivity;
import org.cydarel.paiesque.recording.RecordingService;

public final class ActivityTaskRunnable implements Runnable {
    /**
     * Selects the branch in run: 0 is the upload job, 1 the group info screen and 2 the media
     * viewer.
     */
    public final int type;
    public final ContextWrapper owner;
    /**
     * key, font, image, view and message have no fixed meaning: for example image holds the
     * devices list for type 0, the members list for type 1 and the ChatMessage for type 2.
     */
    public final Object key;
    public final Object font;
    public final Object image;
    public final Serializable view;
    public final Object message;

    /**
     * Type 2 stores title in key and subtitle in view. run treats an empty title as "use the
     * attachment name" and an empty subtitle as "no second line", and calls isEmpty on both, so
     * neither may be null.
     */
    public ActivityTaskRunnable(final MediaViewerActivity activity, final ChatMessage attachment, final FrameLayout container, final Bitmap bitmap, final String title, final String subtitle) {
        this.type = 2;
        this.owner = activity;
        this.image = attachment;
        this.font = container;
        this.message = bitmap;
        this.key = title;
        this.view = subtitle;
    }

    /**
     * Type 1 needs serverNotes to line up by index with servers, since run reads
     * serverNotes.get(i) for each enabled server i. joinServer may be null, which replaces the
     * join-code button with a short explanation.
     */
    public ActivityTaskRunnable(final GroupInfoActivity activity, final EntryKey entry, final ArrayList members, final ArrayList servers, final ArrayList serverNotes, final ServerConfig joinServer) {
        this.type = 1;
        this.owner = activity;
        this.key = entry;
        this.image = members;
        this.font = servers;
        this.view = serverNotes;
        this.message = joinServer;
    }

    /**
     * Type 0 accepts samples from several devices mixed together, and run splits them by deviceId.
     * groupKey and senderKey reach only the group uploader.
     */
    public ActivityTaskRunnable(final RecordingService service, final ArrayList devices, final ArrayList samples, final String recordingKey, final String groupKey, final String senderKey) {
        this.type = 0;
        this.owner = service;
        this.image = devices;
        this.font = samples;
        this.key = recordingKey;
        this.view = groupKey;
        this.message = senderKey;
    }

    @Override
    public final void run() {
        switch (this.type) {
        default: {
            final RecordingService recordingService = (RecordingService)this.owner;
            final ArrayList devices = (ArrayList)this.image;
            final ArrayList samples = (ArrayList)this.font;
            final String recordingKey = (String)this.key;
            final String groupKey = (String)this.view;
            final String senderKey = (String)this.message;
            // Devices with a placeholder id are skipped and get no upload call.
            for (final DeviceInfo2 device : (ArrayList<DeviceInfo2>)devices) {
                if (device.isPlaceholderId()) {
                    continue;
                }
                final String displayName = device.getDisplayName();
                // Wait up to 10 s while an upload for this device is still pending
                final long deadline = System.currentTimeMillis() + 10000L;
                // Polls every 50 ms, and the continue re-tests the condition. The wait ends when
                // the name leaves pendingUploads or the deadline passes, and the upload below runs
                // either way. With three devices all still pending, this can add up to about 30 s.
                while (recordingService.pendingUploads.contains(displayName) && System.currentTimeMillis() < deadline) {
                    try {
                        Thread.sleep(50L);
                        continue;
                    }
                    catch (InterruptedException ex) {
                        // The interrupt flag is restored and the break below ends the wait early;
                        // the upload for this device still follows.
                        Thread.currentThread().interrupt();
                    }
                    break;
                }
                // Only samples whose deviceId equals this device's are kept. When sharing is on, a
                // device with no samples still gets an uploadLive call with an empty list.
                final ArrayList<HeartRateSample> deviceSamples = new ArrayList<HeartRateSample>();
                for (final HeartRateSample sample : (ArrayList<HeartRateSample>)samples) {
                    if (sample.deviceId == device.deviceId) {
                        deviceSamples.add(sample);
                    }
                }
                final ContentHelper router = recordingService.beaconSender;
                // Sharing settings are read again for each device, after that device's wait.
                final SettingsStore settings = (SettingsStore)router.extra;
                if (!settings.isSharingEnabled()) {
                    AppLogger.debug("PublicShareRouter", "uploadLiveEnded skipped: sharing disabled");
                }
                else if (settings.isSharingUserOnly()) {
                    ((DispatchHolder)router.secondary).uploadLive(deviceSamples, device, recordingKey, false, new CallbackRunner(4));
                }
                else {
                    ((GroupShareUploader)router.primary).uploadLive(deviceSamples, device, recordingKey, groupKey, senderKey, false, null);
                }
            }
            break;
        }
        case 2: {
            final MediaViewerActivity mediaViewerActivity = (MediaViewerActivity)this.owner;
            final ChatMessage pendingAttachment = (ChatMessage)this.image;
            final FrameLayout container = (FrameLayout)this.font;
            final Bitmap bitmap = (Bitmap)this.message;
            final String title = (String)this.key;
            final String subtitle = (String)this.view;
            // No attachment, no local path, or a file gone from disk each shows a long toast and
            // closes the viewer before any view is built.
            if (pendingAttachment == null || pendingAttachment.localPath == null || !new File(pendingAttachment.localPath).exists()) {
                Toast.makeText(mediaViewerActivity, "Not available on this phone", 1).show();
                mediaViewerActivity.finish();
                break;
            }
            // Set only once the file is known to exist on disk.
            mediaViewerActivity.attachment = pendingAttachment;
            // MATCH_PARENT in both directions and centred; used only by the photo view.
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1, 17);
            // A decoded bitmap takes priority over kind, so an attachment whose kind is video but
            // that comes with a bitmap is shown as a still photo.
            if (bitmap != null) {
                final ZoomableImageView view = new ZoomableImageView(mediaViewerActivity);
                view.setImageBitmap(bitmap);
                view.setContentDescription("Photo. Pinch or double-tap to zoom.");
                view.setOnSingleTap(new DispatchRunnable(23, mediaViewerActivity));
                container.addView(view, layoutParams);
            }
            else if ("video".equals(pendingAttachment.kind)) {
                final VideoView videoView = new VideoView(mediaViewerActivity);
                final MediaController mediaController = new MediaController(mediaViewerActivity);
                mediaController.setAnchorView(videoView);
                videoView.setMediaController(mediaController);
                videoView.setVideoURI(Uri.fromFile(new File(pendingAttachment.localPath)));
                // Full width, height wrapping the video, centred in the container.
                container.addView(videoView, new FrameLayout.LayoutParams(-1, -2, 17));
                videoView.setOnPreparedListener(new VideoPreparedListener(videoView));
            }
            else {
                // Fallback for every other kind: a vertical, horizontally centred card with an
                // icon, the name, size and MIME type, and an Open button.
                final LinearLayout linearLayout = new LinearLayout(mediaViewerActivity);
                linearLayout.setOrientation(1);
                linearLayout.setGravity(1);
                linearLayout.setPadding(mediaViewerActivity.viewFactory.dp(24), mediaViewerActivity.viewFactory.dp(24), mediaViewerActivity.viewFactory.dp(24), mediaViewerActivity.viewFactory.dp(24));
                final ImageView imageView = new ImageView(mediaViewerActivity);
                imageView.setImageResource(R.drawable.ic_viewer_file);
                imageView.setContentDescription("File");
                linearLayout.addView(imageView, new LinearLayout.LayoutParams(mediaViewerActivity.viewFactory.dp(96), mediaViewerActivity.viewFactory.dp(96)));
                linearLayout.addView(mediaViewerActivity.createLabel(20, pendingAttachment.name, true));
                // The size comes from MessageAdapter.formatSize and is joined to the MIME type
                // with a middle dot.
                linearLayout.addView(mediaViewerActivity.createLabel(16, MessageAdapter.formatSize(pendingAttachment.size) + " \u00b7 " + pendingAttachment.mime, false));
                final MaterialButton materialButton = new MaterialButton(mediaViewerActivity, null);
                materialButton.setText("Open");
                materialButton.setAllCaps(false);
                materialButton.setOnClickListener(new MediaViewerClickListener(mediaViewerActivity, 3));
                final LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-2, -2);
                layoutParams2.topMargin = mediaViewerActivity.viewFactory.dp(16);
                linearLayout.addView(materialButton, layoutParams2);
                container.addView(linearLayout, new FrameLayout.LayoutParams(-1, -2, 17));
            }
            // An empty title falls back to the attachment name; for example, title "" with name
            // "run.mp4" shows run.mp4.
            final String shownTitle = title.isEmpty() ? pendingAttachment.name : title;
            final LinearLayout linearLayout2 = new LinearLayout(mediaViewerActivity);
            linearLayout2.setOrientation(0);
            linearLayout2.setGravity(16);
            // Horizontal bar whose children are centred vertically over a fixed background colour.
            linearLayout2.setBackgroundColor(-1291845632);
            final LabelFormatter labelFormatter = new LabelFormatter(25, mediaViewerActivity);
            // The insets listener is attached here, and requestApplyInsets is called once the bar
            // is fully built.
            androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(linearLayout2, labelFormatter);
            linearLayout2.addView(mediaViewerActivity.createIconButton(R.drawable.ic_viewer_back, "Back", new MediaViewerClickListener(mediaViewerActivity, 0)));
            final LinearLayout linearLayout3 = new LinearLayout(mediaViewerActivity);
            linearLayout3.setOrientation(1);
            linearLayout3.setPadding(mediaViewerActivity.viewFactory.dp(8), 0, mediaViewerActivity.viewFactory.dp(8), 0);
            final TextView label = mediaViewerActivity.createLabel(18, shownTitle, true);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            linearLayout3.addView(label);
            // The subtitle line is added only when the subtitle is non-empty.
            if (!subtitle.isEmpty()) {
                linearLayout3.addView(mediaViewerActivity.createLabel(14, subtitle, false));
            }
            // Zero width with weight 1 lets the title column take whatever space the back, share
            // and save buttons leave, so a long title is ellipsized instead of pushing the buttons
            // off screen.
            linearLayout2.addView(linearLayout3, new LinearLayout.LayoutParams(0, -2, 1.0f));
            linearLayout2.addView(mediaViewerActivity.createIconButton(R.drawable.ic_viewer_share, "Share", new MediaViewerClickListener(mediaViewerActivity, 1)));
            linearLayout2.addView(mediaViewerActivity.createIconButton(R.drawable.ic_viewer_save, "Save", new MediaViewerClickListener(mediaViewerActivity, 2)));
            androidx.core.view.ViewCompat.requestApplyInsets(linearLayout2);
            mediaViewerActivity.contentLayout = linearLayout2;
            // Added after the media view so the FrameLayout draws the bar on top of it, pinned to
            // the top edge.
            container.addView(linearLayout2, new FrameLayout.LayoutParams(-1, -2, 48));
            break;
        }
        case 1: {
            final GroupInfoActivity groupInfoActivity = (GroupInfoActivity)this.owner;
            final EntryKey groupEntry = (EntryKey)this.key;
            final List serverNames = groupEntry.serverNames;
            final ArrayList members = (ArrayList)this.image;
            final ArrayList servers = (ArrayList)this.font;
            final ArrayList serverNotes = (ArrayList)this.view;
            final ServerConfig serverConfig = (ServerConfig)this.message;
            // Clearing first means running the task again rebuilds the screen instead of appending
            // a second copy.
            groupInfoActivity.contentLayout.removeAllViews();
            groupInfoActivity.contentLayout.addView(groupInfoActivity.viewFactory.sectionHeader("Members"));
            // The viewer is always listed as "You"; with an empty members list the text becomes
            // "You. Nobody else has joined yet."
            groupInfoActivity.contentLayout.addView(groupInfoActivity.viewFactory.bodyText("You" + (members.isEmpty() ? ". Nobody else has joined yet." : "")));
            for (final Member member : (ArrayList<Member>)members) {
                final ViewGroup card = groupInfoActivity.viewFactory.card();
                card.addView(groupInfoActivity.viewFactory.bodyText(NameFormatter.format(member.name, member.memberId)));
                card.addView(groupInfoActivity.viewFactory.hint("Tap for a private chat. Only the two of you can read it."));
                final View row = groupInfoActivity.viewFactory.row(card);
                // Each member row gets DispatchClickListener mode 4 with the group entry and that
                // member.
                row.setOnClickListener(new DispatchClickListener(groupInfoActivity, groupEntry, member, 4));
                groupInfoActivity.contentLayout.addView(row);
            }
            groupInfoActivity.contentLayout.addView(groupInfoActivity.viewFactory.sectionHeader("Invite"));
            // Without a join server, the invite section shows only an explanation and no button.
            if (serverConfig == null) {
                groupInfoActivity.contentLayout.addView(groupInfoActivity.viewFactory.bodyText("A join code needs a server this group uses."));
            }
            else {
                groupInfoActivity.contentLayout.addView(groupInfoActivity.viewFactory.bodyText("Let a friend scan a code instead of typing the group name."));
                final MaterialButton materialButton2 = new MaterialButton(groupInfoActivity, null, R.attr.materialButtonOutlinedStyle);
                materialButton2.setText("Show join code");
                materialButton2.setAllCaps(false);
                materialButton2.setOnClickListener(new DispatchClickListener(groupInfoActivity, serverConfig, groupEntry, 5));
                groupInfoActivity.contentLayout.addView(materialButton2);
            }
            groupInfoActivity.contentLayout.addView(groupInfoActivity.viewFactory.sectionHeader("What this group gets from your recordings"));
            final RadioGroup radioGroup = new RadioGroup(groupInfoActivity);
            // One radio button per ChatTarget value, in declaration order, with the enum value
            // kept as the button's tag.
            for (final ChatTarget chatTarget : ChatTarget.values()) {
                final RadioButton radioButton = new RadioButton(groupInfoActivity);
                radioButton.setText(chatTarget.label + ((chatTarget == ChatTarget.NOTHING) ? " (chat only)" : ""));
                radioButton.setTextSize(16.0f);
                radioButton.setTag(chatTarget);
                // Generated ids are needed because RadioGroup tracks its checked child by view id.
                radioButton.setId(View.generateViewId());
                radioGroup.addView(radioButton);
                // The group's current target is checked before the listener is attached below, so
                // this initial check does not reach RadioCheckListener.
                if (chatTarget == groupEntry.target) {
                    radioButton.setChecked(true);
                }
            }
            radioGroup.setOnCheckedChangeListener(new RadioCheckListener(groupInfoActivity, 1, groupEntry));
            groupInfoActivity.contentLayout.addView(radioGroup);
            groupInfoActivity.contentLayout.addView(groupInfoActivity.viewFactory.hint("Position only: where you are, while you record. Full recording: also heart rate and the track, and past recordings as set in History on joining."));
            // Count the enabled servers and remember the last enabled one
            int enabledCount = 0;
            ServerConfig enabledServer = null;
            for (final ServerConfig candidate : (ArrayList<ServerConfig>)servers) {
                if (candidate.enabled) {
                    ++enabledCount;
                    enabledServer = candidate;
                }
            }
            // Zero or one enabled server gives the singular Server section, and two or more give a
            // checkbox per configured server. For example, with servers A on, B off and C on, the
            // count is 2, so three checkboxes appear with B disabled; with only A on, the count is
            // 1 and enabledServer is A.
            if (enabledCount <= 1) {
                groupInfoActivity.contentLayout.addView(groupInfoActivity.viewFactory.sectionHeader("Server"));
                if (enabledServer == null) {
                    groupInfoActivity.contentLayout.addView(groupInfoActivity.viewFactory.bodyText("No server is in use. Choose one in Sharing settings."));
                }
                else {
                    final String url = enabledServer.url;
                    // Compares using the label that DateUtils2.serverLabel derives from the URL,
                    // the same label used as checkbox tags below.
                    if (serverNames.contains(DateUtils2.serverLabel(url))) {
                        groupInfoActivity.contentLayout.addView(groupInfoActivity.viewFactory.bodyText(DateUtils2.serverLabel(url) + ". Friends without the app open " + DateUtils2.serverHost(url) + " in a web browser. The server is changed in Sharing settings."));
                    }
                    else {
                        groupInfoActivity.contentLayout.addView(groupInfoActivity.viewFactory.bodyText("This group does not use " + DateUtils2.serverLabel(url) + ", the server that is on, so nothing is shared in it."));
                        final MaterialButton materialButton3 = new MaterialButton(groupInfoActivity, null, R.attr.materialButtonOutlinedStyle);
                        materialButton3.setText("Use " + DateUtils2.serverLabel(url));
                        materialButton3.setAllCaps(false);
                        // The button hands the group entry and the server label to
                        // DispatchClickListener mode 6.
                        materialButton3.setOnClickListener(new DispatchClickListener(groupInfoActivity, groupEntry, DateUtils2.serverLabel(url), 6));
                        groupInfoActivity.contentLayout.addView(materialButton3);
                    }
                }
            }
            else {
                groupInfoActivity.contentLayout.addView(groupInfoActivity.viewFactory.sectionHeader("Servers"));
                // The "(now: ...)" part names joinServer and is omitted when it is null.
                groupInfoActivity.contentLayout.addView(groupInfoActivity.viewFactory.bodyText("The group is read on every ticked server; your messages and recordings go to the first one that works" + ((serverConfig != null) ? (" (now: " + DateUtils2.serverLabel(serverConfig.url) + ").") : ".") + " A friend sees you only if they read that server too. Tick the same servers as your friends, because after a failure the app sends to the next one; keep the same order, because a browser reads only one server."));
                final ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();
                // Every configured server is listed, enabled or not; serverNotes is read at the
                // same index only for enabled servers.
                for (int i = 0; i < servers.size(); ++i) {
                    final ServerConfig serverConfig2 = (ServerConfig)servers.get(i);
                    final CheckBox checkBox = new CheckBox(groupInfoActivity);
                    final StringBuilder append = new StringBuilder().append(DateUtils2.serverLabel(serverConfig2.url)).append("\n");
                    String text;
                    if (serverConfig2.enabled) {
                        text = (String)serverNotes.get(i);
                    }
                    else {
                        text = "Off in Sharing settings: not used by any group";
                    }
                    checkBox.setText(append.append(text).toString());
                    checkBox.setTextSize(16.0f);
                    // Ticked when the group already uses this server, and greyed out when the
                    // server is off so it cannot be toggled here.
                    checkBox.setChecked(serverNames.contains(DateUtils2.serverLabel(serverConfig2.url)));
                    checkBox.setEnabled(serverConfig2.enabled);
                    checkBox.setTag(DateUtils2.serverLabel(serverConfig2.url));
                    checkBoxes.add(checkBox);
                    groupInfoActivity.contentLayout.addView(checkBox);
                }
                // Listeners are attached only after every box exists and has its initial state, so
                // the setChecked calls above fire nothing and each listener receives the complete
                // list.
                for (final CheckBox checkBox : checkBoxes) {
                    checkBox.setOnCheckedChangeListener(new CheckedActionListener(groupInfoActivity, checkBoxes, groupEntry, 1));
                }
            }
            final MaterialButton materialButton4 = new MaterialButton(groupInfoActivity, null);
            materialButton4.setText("Leave group");
            materialButton4.setAllCaps(false);
            // Leaving is handled by ActionClickListener mode 14 with the group entry.
            materialButton4.setOnClickListener(new ActionClickListener(groupInfoActivity, 14, groupEntry));
            final LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-2, -2);
            layoutParams3.topMargin = groupInfoActivity.viewFactory.dp(24);
            groupInfoActivity.contentLayout.addView(materialButton4, layoutParams3);
            break;
        }
        }
    }
}
