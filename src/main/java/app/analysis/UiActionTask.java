/*
 * Carries one target, two payloads and a boolean, and run() casts them as the integer action code
 * dictates. Codes 0 to 7 build the track-import dialog, start a background share upload, show the
 * share result, sync remote media entries, update the live map track, save a server entry, render
 * the chat list, or ask for a group display name. Any other code renders the share-target picker.
 * The four constructors differ only in argument order. The meaning of each field changes with the
 * code, so the objects a caller passes must match that case's casts or run() throws
 * ClassCastException.
 */
package app.analysis;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import app.chart.ActionClickListener;
import app.chat.ChatListClickListener;
import app.chat.ChatLongClickListener;
import app.sharing.HistorySharingHelper;
import app.chat.ConversationInfo;
import app.chat.ChatSyncManager;
import app.core.LoadResult;
import app.core.MapViewHolder;
import app.device.ConfirmClickListener;
import app.device.DeviceInfo2;
import app.dispatch.CancelActionListener;
import app.dispatch.DialogActionListener;
import app.concurrent.AppExecutors;
import org.mapsforge.core.model.LatLong;
import app.health.ChatTarget;
import app.health.EntryKey;
import app.health.PrefsProvider;
import app.health.ServerConfig;
import app.health.ServerStatus;
import app.listeners2.DispatchClickListener;
import app.listeners2.RadioGroupListener;
import app.log.AppLogger;
import app.server.ServerSettingsPresenter;
import app.sharing.SharedRecordingRepository;
import app.util.DateUtils2;
import app.healthconnect.AppUtils;
import app.chat.ZoneSegments;
import app.trends.ActionTask;
import androidx.appcompat.app.AppCompatActivity;
import media.store.MediaEntry;
import media.store.MediaIndexLoader;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.chat.ChatListActivity;
import org.cydarel.paiesque.chat.ShareIntoActivity;

/** Runs one of several UI actions; {@code action} selects which one. */
public final class UiActionTask implements Runnable {

    /**
     * Chooses the switch branch in run(); 0 through 7 are handled explicitly and every other value
     * falls to the share-target picker.
     */
    public final int action;
    /**
     * Cast per case: AnalysisActivity for 0 to 2, HistorySharingHelper for 3, MapHelper for 4,
     * ServerSettingsPresenter for 5, ChatListActivity for 6, AppCompatActivity for 7,
     * ShareIntoActivity otherwise.
     */
    public final Object target;
    /**
     * First payload: parsed import (0), sample list (1, 4), share URL (2), completion Runnable
     * (3), previous ServerConfig (5), group list (6, default), runnable used when a name already
     * exists (7).
     */
    public final Object primary;
    /**
     * Second payload: source string (0), device (1), error text (2), shared repository (3), zone
     * thresholds (4), new ServerConfig (5), conversation list (6, default), runnable handed to the
     * cancel paths (7).
     */
    public final Object secondary;
    /**
     * Per case: preselect view-only (0), personal link (1, 2), include already-marked entries (3),
     * offline renderer (4), follow-up after adding (5), sharing enabled (6, default), name already
     * set (7).
     */
    public final boolean flag;


    /**
     * Takes target, primary, secondary, flag, action in that order; the overload below takes the
     * flag before the payloads.
     */
    public UiActionTask(Object target, Object primary, Object secondary, boolean flag, int action) {
        this.action = action;
        this.target = target;
        this.primary = primary;
        this.secondary = secondary;
        this.flag = flag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int action = this.action;
        // Used only by the default branch, as a 0/1 marker so the "Private chats" header is added
        // once.
        int privateHeaderShown = 0;
        switch (action) {
            // Builds the "Import track?" dialog: save or view-only choice, device picker with a
            // free-text name, time range and sample count, and the save options.
            case 0:
                {
                    AnalysisActivity analysisActivity = (AnalysisActivity) this.target;
                    ChatSyncManager parsed = (ChatSyncManager) primary;
                    String source = (String) secondary;
                    boolean viewOnly = flag;
                    int mode = AnalysisActivity.initialMode;
                    LinearLayout layout = new LinearLayout(analysisActivity);
                    layout.setOrientation(1);
                    layout.setPadding(32, 16, 32, 16);
                    RadioGroup group = new RadioGroup(analysisActivity);
                    group.setOrientation(0);
                    RadioButton saveButton = new RadioButton(analysisActivity);
                    saveButton.setText("Save to database");
                    saveButton.setId(View.generateViewId());
                    RadioButton viewOnlyButton = new RadioButton(analysisActivity);
                    viewOnlyButton.setText("View only (not saved)");
                    viewOnlyButton.setId(View.generateViewId());
                    group.addView(saveButton);
                    group.addView(viewOnlyButton);
                    // The flag only decides which radio button starts checked; modeToggle.run()
                    // further down then makes the sections match that choice.
                    if (viewOnly) {
                        viewOnlyButton.setChecked(true);
                    } else {
                        saveButton.setChecked(true);
                    }
                    layout.addView(group);
                    LinearLayout deviceLayout = new LinearLayout(analysisActivity);
                    deviceLayout.setOrientation(1);
                    TextView deviceLabel = new TextView(analysisActivity);
                    deviceLabel.setText("Device name");
                    deviceLayout.addView(deviceLabel);
                    Spinner spinner = new Spinner(analysisActivity);
                    // Hidden devices are left out. The "New device..." entry is always appended
                    // last, so the spinner has at least one item and its last index always means a
                    // new device.
                    ArrayList devices = analysisActivity.trackController.store.getAllDevices();
                    ArrayList deviceNames = new ArrayList<>();
                    for (DeviceInfo2 device : (ArrayList<DeviceInfo2>) devices) {
                        if (!device.isHidden()) {
                            deviceNames.add(device.getName());
                        }
                    }
                    deviceNames.add("New device...");
                    ArrayAdapter adapter = new ArrayAdapter<>(analysisActivity, android.R.layout.simple_spinner_item, deviceNames);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    EditText nameText = new EditText(analysisActivity);
                    nameText.setHint("Enter new device name");
                    nameText.setEnabled(false);
                    // parsed.state is the suggested device name. If it matches a listed name, that
                    // item is selected and the text field stays disabled. Otherwise the last item
                    // is selected and the field is enabled with the name prefilled. Example:
                    // devices A and B with state "C" give [A, B, New device...]; indexOf returns
                    // -1, so selection 2 is chosen.
                    nameText.setText((String) parsed.state);
                    int indexOf = deviceNames.indexOf((String) parsed.state);
                    if (indexOf >= 0) {
                        spinner.setSelection(indexOf);
                    } else {
                        spinner.setSelection(deviceNames.size() - 1);
                        nameText.setEnabled(true);
                    }
                    spinner.setOnItemSelectedListener(new SpinnerSelectionListener(deviceNames, nameText));
                    deviceLayout.addView(spinner);
                    deviceLayout.addView(nameText);
                    layout.addView(deviceLayout);
                    // The range uses the first and last elements in list order rather than a
                    // min/max scan. parsed.context must be non-empty: get(0) and last() both throw
                    // on an empty list.
                    long start = ((HeartRateSample) ((List) parsed.context).get(0)).timestamp;
                    long end = ((HeartRateSample) kotlin.collections.CollectionsKt.last((List) parsed.context)).timestamp;
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    TextView rangeView = new TextView(analysisActivity);
                    rangeView.setText("Range: " + format.format(new Date(start)) + " \u2013 " + format.format(new Date(end))
                            + "\nSamples: " + ((List) parsed.context).size());
                    layout.addView(rangeView);
                    LinearLayout saveOptions = new LinearLayout(analysisActivity);
                    saveOptions.setOrientation(1);
                    // Used as booleans. The loop stops as soon as both a positive heart rate and a
                    // positive rmssd have been seen, so a long file is scanned only until then.
                    int hasHeartRate = 0;
                    int hasHrv = 0;
                    for (HeartRateSample sample : (List<HeartRateSample>) parsed.context) {
                        if (sample.heartRate > 0) {
                            hasHeartRate = 1;
                        }
                        if (sample.rmssd > 0) {
                            hasHrv = 1;
                        }
                        if (hasHeartRate != 0 && hasHrv != 0) {
                            break;
                        }
                    }
                    CheckBox healthBox = new CheckBox(analysisActivity);
                    // The checkbox text names only the data present. With neither heart rate nor
                    // HRV, the box is disabled so it cannot be ticked.
                    if (hasHeartRate != 0 && hasHrv != 0) {
                        healthBox.setText("Write heart rate and HRV data to Google Health Connect");
                    } else if (hasHeartRate != 0) {
                        healthBox.setText("Write heart rate data to Google Health Connect (no HRV data in file)");
                    } else if (hasHrv != 0) {
                        healthBox.setText("Write HRV data to Google Health Connect (no HR data in file)");
                    } else {
                        healthBox.setEnabled(false);
                        healthBox.setText("Write to Health Connect (no HR or HRV data in file)");
                    }
                    saveOptions.addView(healthBox);
                    CheckBox overwriteBox = new CheckBox(analysisActivity);
                    overwriteBox.setText("Overwrite existing samples in overlapping range");
                    saveOptions.addView(overwriteBox);
                    layout.addView(saveOptions);
                    TextView notSavedView = new TextView(analysisActivity);
                    notSavedView.setText("This track won't be saved.");
                    notSavedView.setTextSize(12.0F);
                    layout.addView(notSavedView);
                    // ActionTask code 5 gets the view-only button and the three sections that
                    // depend on the mode. It is attached to the radio group for later changes and
                    // run once now, so the dialog opens already matching the preselected mode.
                    ActionTask modeToggle = new ActionTask(viewOnlyButton, deviceLayout, saveOptions, notSavedView, 5);
                    group.setOnCheckedChangeListener(new RadioGroupListener(2, modeToggle));
                    modeToggle.run();
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(analysisActivity);
                    builder.setTitle("Import track?");
                    builder.setView(layout);
                    // The listener holds the live views rather than their values, so the import
                    // reads the radio, name field and both checkboxes as they stand at click time.
                    // Cancel only dismisses.
                    builder.setPositiveButton("Import", new DialogClickListener2(analysisActivity, viewOnlyButton, parsed, source, nameText, healthBox, overwriteBox, 0));
                    builder.setNegativeButton("Cancel", null);
                    builder.show();
                    return;
                }
            // Collects the sharing user name (empty if unset), the sharing id, the store's user
            // UUID and the first sample's day. It then hands the upload to the background
            // executor, so no network work happens on the calling thread.
            case 1:
                {
                    AnalysisActivity analysisActivity = (AnalysisActivity) this.target;
                    ArrayList samples = (ArrayList) primary;
                    DeviceInfo2 deviceInfo2 = (DeviceInfo2) secondary;
                    boolean personal = flag;
                    String userName = analysisActivity.settings.getString("sharing_user_name", "");
                    String sharingId = PrefsProvider.getSharingId(analysisActivity);
                    // Despite the variable name, this is the store's user UUID.
                    String deviceName = analysisActivity.trackController.store.getUserUuid();
                    long start = ((HeartRateSample) samples.get(0)).timestamp;
                    // The day comes from the first sample, so the list must be non-empty.
                    // Locale.US keeps the yyyyMMdd digits ASCII whatever the device locale.
                    String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(start));
                    AppExecutors.getInstance().background.execute(new UploadTask(analysisActivity, samples, deviceInfo2, deviceName, userName, sharingId, day, personal));
                    return;
                }
            // Reports an upload result: hides the loading card, then shows a toast on error or a
            // missing URL, or else a dialog with the link.
            case 2:
                {
                    AnalysisActivity analysisActivity = (AnalysisActivity) this.target;
                    String error = (String) secondary;
                    String url = (String) primary;
                    boolean personal = flag;
                    int mode = AnalysisActivity.initialMode;
                    // 8 is View.GONE, so the card takes no space while the result shows.
                    analysisActivity.loadingCard.setVisibility(8);
                    // The error is checked first, so an error wins even if a URL also came back.
                    // Both toasts use duration 1, which is LENGTH_LONG.
                    if (error != null) {
                        Toast.makeText(analysisActivity, "Share failed: ".concat(error), 1).show();
                        return;
                    }
                    if (url == null || url.isEmpty()) {
                        Toast.makeText(analysisActivity, "Share succeeded, but no URL was returned", 1).show();
                        return;
                    }
                    LinearLayout linearLayout = new LinearLayout(analysisActivity);
                    linearLayout.setOrientation(1);
                    linearLayout.setPadding(48, 16, 48, 0);
                    TextView textView = new TextView(analysisActivity);
                    textView.setTextSize(13.0f);
                    textView.setTypeface(textView.getTypeface(), 1);
                    // The explanation text and the dialog title both depend on the same flag, so a
                    // personal link and a group share always read consistently.
                    textView.setText(personal ? "Shared as a personal link. " + ("Anyone with the link can view the track. " + ("A personal link shows only your own shares, not those of other group members.")) : "Shared with the group. " + "Anyone with the link can view the track, and the same link also opens the group's public shares " + ("\u2014 recordings other members have published publicly are reachable from it."));
                    textView.setPadding(0, 0, 0, 8);
                    linearLayout.addView(textView);
                    TextView textView2 = new TextView(analysisActivity);
                    textView2.setText("The file is uploaded unencrypted. Anyone with the link can view the track, heart rate, and HRV.");
                    textView2.setTextSize(12.0f);
                    textView2.setPadding(0, 0, 0, 12);
                    linearLayout.addView(textView2);
                    EditText editText = new EditText(analysisActivity);
                    editText.setText(url);
                    // A null key listener blocks typing, while setTextIsSelectable keeps the URL
                    // copyable.
                    editText.setKeyListener(null);
                    editText.setSingleLine(false);
                    editText.setTextIsSelectable(true);
                    linearLayout.addView(editText);
                    // createCopyShareRow returns the row for the URL field, and the Open button is
                    // appended to it.
                    ViewGroup viewGroupCreateCopyShareRow = analysisActivity.createCopyShareRow(editText);
                    float f = analysisActivity.getResources().getDisplayMetrics().density;
                    Button button = new Button(analysisActivity);
                    button.setText("Open");
                    button.setAllCaps(false);
                    button.setOnClickListener(new LinkActionListener(analysisActivity, editText, 2));
                    // Width 0 with weight 1 and WRAP_CONTENT height makes the button share
                    // leftover row space. The 8 dp margin is converted to pixels by density, e.g.
                    // 2.75 gives (int) 22.0 = 22.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                    layoutParams.leftMargin = (int) (f * 8.0f);
                    button.setLayoutParams(layoutParams);
                    viewGroupCreateCopyShareRow.addView(button);
                    linearLayout.addView(viewGroupCreateCopyShareRow);
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(analysisActivity);
                    String title = personal ? "Shared as a personal link" : "Shared with the group";
                    builder.setTitle(title);
                    builder.setView(linearLayout);
                    builder.setPositiveButton("Close", null);
                    builder.show();
                    return;
                }
            // Picks media index entries to sync with remote devices. If sharing is off, nothing
            // remains, or anything throws, onDone is posted to the UI thread directly. Otherwise
            // each entry gets a syncDevice call with its own callback.
            case 3:
                {
                    HistorySharingHelper chatRepository = (HistorySharingHelper) this.target;
                    Runnable onDone = (Runnable) primary;
                    boolean includeKnown = flag;
                    SharedRecordingRepository sharedRecordingRepository = (SharedRecordingRepository) secondary;
                    AnalysisActivity analysisActivity = (AnalysisActivity) chatRepository.context;
                    try {
                        if (!analysisActivity.settings.isSharingEnabled()) {
                            analysisActivity.runOnUiThread(onDone);
                        } else {
                            LoadResult index = MediaIndexLoader.load(analysisActivity);
                            ArrayList arrayList = new ArrayList<>();
                            for (MediaEntry mediaEntry : (ArrayList<MediaEntry>) index.entries) {
                                // Unless includeKnown is set, an entry is skipped when its
                                // "ownerId|entryName" key is already in activeMarks, e.g. owner
                                // "a" and name "b" give "a|b". Entries missing either part are
                                // always kept.
                                if (!includeKnown) {
                                    String ownerId = mediaEntry.ownerId;
                                    String entryName = mediaEntry.entryName;
                                    boolean known;
                                    if (ownerId != null && entryName != null) {
                                        String key = ownerId + "|" + entryName;
                                        // The read locks the set object itself, so any code
                                        // changing activeMarks must lock the same object for this
                                        // check to see a consistent set.
                                        synchronized ((HashSet) sharedRecordingRepository.activeMarks) {
                                            known = ((HashSet) sharedRecordingRepository.activeMarks).contains(key);
                                        }
                                    } else {
                                        known = false;
                                    }
                                    if (known) {
                                        continue;
                                    }
                                }
                                arrayList.add(mediaEntry);
                            }
                            if (arrayList.isEmpty()) {
                                analysisActivity.runOnUiThread(onDone);
                            } else {
                                AppLogger.info("HistorySharingHelper", "Remote sync: " + arrayList.size() + " device(s)");
                                // Every callback shares one counter starting at the entry count,
                                // e.g. 3 for three entries, together with the transfer value read
                                // before any sync starts.
                                int generation = ((AtomicInteger) sharedRecordingRepository.activeFolderTransfers).get();
                                AtomicInteger remaining = new AtomicInteger(arrayList.size());
                                for (MediaEntry mediaEntry : (ArrayList<MediaEntry>) arrayList) {
                                    chatRepository.syncDevice(mediaEntry, new RemoteSyncCallback(chatRepository, sharedRecordingRepository, generation, remaining, onDone));
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, from loading the index or from starting a sync, still
                        // posts onDone, so the caller's completion step is still reached.
                        AppLogger.error("HistorySharingHelper", "syncRemoteDevices failed", e);
                        analysisActivity.runOnUiThread(onDone);
                    }
                    return;
                }
            // Updates the live map track; the flag selects the offline renderer, otherwise the
            // online map layer is used.
            case 4:
                {
                    MapHelper mapHelper = (MapHelper) this.target;
                    boolean offline = flag;
                    List samples = (List) primary;
                    int[] zones = (int[]) secondary;
                    if (offline) {
                        ArrayList validSamples = new ArrayList<>();
                        for (HeartRateSample sample : (List<HeartRateSample>) samples) {
                            // Keeps samples with latitude within ±90, longitude within ±180, and
                            // not exactly (0, 0). For example, (0, 0) is dropped but (0, 12.5) is
                            // kept. If none survive, mapHelper is left untouched.
                            if (Math.abs(sample.latitude) <= 90.0d && Math.abs(sample.longitude) <= 180.0d && (sample.latitude != 0.0d || sample.longitude != 0.0d)) {
                                validSamples.add(sample);
                            }
                        }
                        if (!validSamples.isEmpty()) {
                            mapHelper.samples = validSamples;
                            mapHelper.zoneThresholds = zones;
                            // Filtered samples and zones are stored before this check, so they are
                            // kept even when the offline view, file or helper is missing and
                            // nothing is drawn.
                            if (mapHelper.offlineMapView != null && mapHelper.offlineMapFile != null && mapHelper.offlineHelper != null) {
                                LatLong latLng2 = mapHelper.pendingCenter;
                                // While location tracking or following, the view centers on the
                                // last valid sample; otherwise it centers on pendingCenter.
                                if (mapHelper.locationTracking || mapHelper.following) {
                                    HeartRateSample last = (HeartRateSample) kotlin.collections.CollectionsKt.last(validSamples);
                                    latLng2 = new LatLong(last.latitude, last.longitude);
                                }
                                // Reads zones[0] to zones[2], so the threshold array needs at
                                // least three entries; the online branch reads the same three.
                                mapHelper.offlineHelper.drawTrack(validSamples, zones[0], zones[1], zones[2], latLng2);
                                AppLogger.verbose("MapHelper", "Live track updated (offline): " + validSamples.size() + " samples");
                            } else {
                                AppLogger.verbose("MapHelper", "plotSamplesLive: recorded " + validSamples.size() + " samples, renderer unavailable");
                            }
                        }
                    } else {
                        // The online branch stores the samples unfiltered, and does nothing at all
                        // when the location layer is null.
                        MapViewHolder onlineLayer = mapHelper.locationHelper;
                        if (onlineLayer != null) {
                            mapHelper.samples = samples;
                            mapHelper.zoneThresholds = zones;
                            int firstZone = zones[0];
                            int secondZone = zones[1];
                            int thirdZone = zones[2];
                            LatLong latLng2 = mapHelper.pendingCenter;
                            onlineLayer.samples = samples;
                            // Zone segments are built and the route style requested only for a
                            // non-empty list; RouteStyleCallback receives the segments and the
                            // pending center.
                            if (samples != null && !samples.isEmpty()) {
                                ZoneSegments segments = AppUtils.buildZoneSegments((List) onlineLayer.samples, firstZone, secondZone, thirdZone);
                                ((org.maplibre.android.maps.MapLibreMap) onlineLayer.map).getStyle(new RouteStyleCallback(onlineLayer, segments, latLng2));
                            }
                            AppLogger.verbose("MapHelper", "Live track updated (online): " + samples.size() + " samples");
                        }
                    }
                    return;
                }
            // Saves a new or edited server into the stored list and persists it.
            case 5:
                {
                    ServerSettingsPresenter serverSettingsPresenter = (ServerSettingsPresenter) this.target;
                    ServerConfig serverConfig = (ServerConfig) primary;
                    ServerConfig serverConfig2 = (ServerConfig) secondary;
                    String groupName = serverConfig2.url;
                    boolean followUp = flag;
                    AppCompatActivity activity = (AppCompatActivity) serverSettingsPresenter.activity;
                    ArrayList servers = PrefsProvider.loadServers(activity);
                    // The stored list is searched first for the previous config, then for the new
                    // one. A match is replaced in place; otherwise the new config is appended.
                    // Searching for the new one too means saving an unchanged entry replaces it
                    // rather than duplicating it.
                    int index = ServerSettingsPresenter.indexOf(servers, serverConfig);
                    if (index < 0) {
                        index = ServerSettingsPresenter.indexOf(servers, serverConfig2);
                    }
                    if (index >= 0) {
                        servers.set(index, serverConfig2);
                    } else {
                        servers.add(serverConfig2);
                    }
                    // When an existing entry's URL changed, the status stored under the new URL's
                    // normalized key is reset before saving.
                    if (serverConfig != null && !serverConfig.url.equals(serverConfig2.url)) {
                        ServerStatus.resetServer(activity, DateUtils2.normalizeKey(groupName));
                    }
                    PrefsProvider.saveServers(activity, servers);
                    // Only a brand-new server (previous config null) saved with followUp posts
                    // BackgroundTask code 9 with the normalized key. Every other save just
                    // refreshes the presenter.
                    if (followUp && serverConfig == null) {
                        String key = DateUtils2.normalizeKey(groupName);
                        ServerSettingsPresenter.post(new BackgroundTask(serverSettingsPresenter, 9, key));
                    } else {
                        serverSettingsPresenter.refresh();
                    }
                    return;
                }
            // Rebuilds the chat list from scratch: an optional sharing-off card, group cards,
            // private chats, the two action buttons and, if there are groups, a hint.
            case 6:
                {
                    ChatListActivity chatListActivity = (ChatListActivity) this.target;
                    boolean sharingEnabled = flag;
                    ArrayList groups = (ArrayList) primary;
                    ArrayList conversations = (ArrayList) secondary;
                    // The layout is cleared first, so repeated calls replace the list rather than
                    // appending a second copy.
                    chatListActivity.contentLayout.removeAllViews();
                    // The sharing-off card is only added on top; groups and chats are still listed
                    // beneath it.
                    if (!sharingEnabled) {
                        LinearLayout linearLayoutF = chatListActivity.viewFactory.f();
                        linearLayoutF.addView(chatListActivity.viewFactory.l("Sharing is off"));
                        linearLayoutF.addView(chatListActivity.viewFactory.b("Turn it on to chat with your groups. Nothing is sent while it is off."));
                        linearLayoutF.addView(chatListActivity.createButton("Open Sharing settings", new ChatListClickListener(chatListActivity, 2)));
                        chatListActivity.contentLayout.addView(chatListActivity.viewFactory.c(linearLayoutF));
                    }
                    HashMap map = new HashMap<>();
                    ArrayList privateChats = new ArrayList<>();
                    // Kind "g" conversations are indexed by group name so each group card can show
                    // its last message, and a later duplicate name overwrites an earlier one.
                    // Every other kind is listed as a private chat.
                    for (ConversationInfo conversationInfo : (ArrayList<ConversationInfo>) conversations) {
                        if ("g".equals(conversationInfo.kind)) {
                            map.put(conversationInfo.groupName, conversationInfo);
                        } else {
                            privateChats.add(conversationInfo);
                        }
                    }
                    if (groups.isEmpty()) {
                        chatListActivity.contentLayout.addView(chatListActivity.viewFactory.t("Chat"));
                        chatListActivity.contentLayout.addView(chatListActivity.viewFactory.b("Join a group to chat and to share recordings with friends. A group is just a name you agree on: everyone who knows it can join, read and write. Pick a name others cannot guess."));
                    } else {
                        chatListActivity.contentLayout.addView(chatListActivity.viewFactory.l("Groups"));
                        for (EntryKey entryKey : (ArrayList<EntryKey>) groups) {
                            String groupName = entryKey.name;
                            ChatTarget chatTarget = entryKey.sharing;
                            ConversationInfo conversationInfo2 = (ConversationInfo) map.get(groupName);
                            // NOTHING gives an empty suffix; any other target appends its
                            // lowercased label.
                            String sharingSuffix = chatTarget == ChatTarget.NOTHING ? "" : " \u00b7 sharing: " + chatTarget.label.toLowerCase();
                            // Because of ternary precedence, the suffix attaches only to the "No
                            // messages yet" placeholder. A group with no conversation also gets
                            // timestamp 0 and unread count 0.
                            View viewBuildChatCard = chatListActivity.buildChatCard(entryKey.name, conversationInfo2 != null ? conversationInfo2.lastMessage : "No messages yet" + sharingSuffix, conversationInfo2 != null ? conversationInfo2.lastTimestamp : 0L, conversationInfo2 != null ? conversationInfo2.unreadCount : 0);
                            viewBuildChatCard.setOnClickListener(new ActionClickListener(chatListActivity, 12, entryKey));
                            viewBuildChatCard.setOnLongClickListener(new ChatLongClickListener(chatListActivity, 1, entryKey));
                            chatListActivity.contentLayout.addView(viewBuildChatCard);
                        }
                    }
                    if (!privateChats.isEmpty()) {
                        chatListActivity.contentLayout.addView(chatListActivity.viewFactory.l("Private chats"));
                        for (ConversationInfo conversationInfo3 : (ArrayList<ConversationInfo>) privateChats) {
                            // Private chat titles combine the peer and the group, since the same
                            // peer can appear in several groups.
                            View viewBuildChatCard2 = chatListActivity.buildChatCard(conversationInfo3.peerName + " \u00b7 in " + conversationInfo3.groupName, conversationInfo3.lastMessage, conversationInfo3.lastTimestamp, conversationInfo3.unreadCount);
                            viewBuildChatCard2.setOnClickListener(new ActionClickListener(chatListActivity, 13, conversationInfo3));
                            chatListActivity.contentLayout.addView(viewBuildChatCard2);
                        }
                    }
                    LinearLayout linearLayout2 = new LinearLayout(chatListActivity);
                    linearLayout2.setOrientation(0);
                    linearLayout2.setPadding(0, chatListActivity.viewFactory.g(16), 0, 0);
                    linearLayout2.addView(chatListActivity.createButton("Join a group", new ChatListClickListener(chatListActivity, 0)));
                    linearLayout2.addView(chatListActivity.createButton("Sharing settings", new ChatListClickListener(chatListActivity, 1)));
                    chatListActivity.contentLayout.addView(linearLayout2);
                    // The hint about holding a group card appears only when group cards exist.
                    if (!groups.isEmpty()) {
                        chatListActivity.contentLayout.addView(chatListActivity.viewFactory.n("Hold a group to see its members, servers and what it receives from your recordings. Private chats start from a member in the group info."));
                    }
                    return;
                }
            // Makes sure a group display name exists before a send continues.
            case 7:
                {
                    Activity activity2 = (AppCompatActivity) this.target;
                    // Does nothing once the activity is finishing or destroyed, so no dialog is
                    // attached to a dead window and neither runnable runs.
                    if (activity2.isFinishing() || activity2.isDestroyed()) {
                        return;
                    }
                    boolean hasName = flag;
                    Runnable runnable = (Runnable) primary;
                    Runnable runnable2 = (Runnable) secondary;
                    // With a name already set, primary runs at once and no dialog is shown.
                    if (hasName) {
                        runnable.run();
                        return;
                    }
                    androidx.emoji2.text.n_2 viewBuilder = new androidx.emoji2.text.n_2(activity2, (char) 0);
                    LinearLayout linearLayoutF2 = viewBuilder.f();
                    linearLayoutF2.setPadding(viewBuilder.g(20), viewBuilder.g(8), viewBuilder.g(20), 0);
                    TextInputEditText textInputEditTextS = viewBuilder.s(linearLayoutF2, "Your name in the group", false);
                    linearLayoutF2.addView(viewBuilder.n("The others see it with your messages. You can change it at any time in Sharing settings; the others still know it is you."));
                    MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity2);
                    alertDialogBuilder.setTitle("Your name");
                    alertDialogBuilder.setView(linearLayoutF2);
                    // The confirm listener gets the name field, the activity and both runnables.
                    // Both the Cancel button and a back or outside cancel are given secondary, so
                    // either way of leaving the dialog reaches it.
                    alertDialogBuilder.setPositiveButton("Save and send", new ConfirmClickListener(textInputEditTextS, activity2, runnable2, runnable, 4));
                    alertDialogBuilder.setNegativeButton("Cancel", new DialogActionListener(7, runnable2));
                    alertDialogBuilder.setOnCancelListener(new CancelActionListener(1, runnable2));
                    alertDialogBuilder.show();
                    return;
                }
            // Any other action code renders the share-target picker.
            default:
                {
                    ShareIntoActivity shareIntoActivity = (ShareIntoActivity) this.target;
                    boolean sharingEnabled = flag;
                    ArrayList groups = (ArrayList) primary;
                    ArrayList conversations = (ArrayList) secondary;
                    shareIntoActivity.contentLayout.removeAllViews();
                    ArrayList pendingUris = shareIntoActivity.pendingUris;
                    // Describes what is being sent: "text" with no pending URIs, "1 item" for one,
                    // otherwise the count, e.g. three URIs give "3 items".
                    String what = pendingUris.isEmpty() ? "text" : pendingUris.size() == 1 ? "1 item" : pendingUris.size() + " items";
                    shareIntoActivity.contentLayout.addView(shareIntoActivity.viewFactory.b("Choose where to send " + what + "."));
                    // With sharing off or no groups, only a hint is shown and no targets are
                    // listed. Sharing being off takes priority in the message.
                    if (!sharingEnabled || groups.isEmpty()) {
                        shareIntoActivity.contentLayout.addView(shareIntoActivity.viewFactory.b(!sharingEnabled ? "Sharing is off. Turn it on in Paiesque first." : "Join a group in the Chat tab first."));
                        return;
                    }
                    shareIntoActivity.contentLayout.addView(shareIntoActivity.viewFactory.l("Groups"));
                    for (EntryKey entryKey : (ArrayList<EntryKey>) groups) {
                        String groupName = entryKey.name;
                        TextView label = shareIntoActivity.viewFactory.b(groupName);
                        View card = shareIntoActivity.viewFactory.c(label);
                        // Group cards dispatch with kind "g" and the group name.
                        card.setOnClickListener(new DispatchClickListener(shareIntoActivity, groupName, "g", 7));
                        shareIntoActivity.contentLayout.addView(card);
                    }
                    // Any conversation kind other than "g" is listed after the groups.
                    // privateHeaderShown adds the header once, right before the first such card,
                    // and omits it when none exist.
                    for (ConversationInfo conversationInfo4 : (ArrayList<ConversationInfo>) conversations) {
                        if ("g".equals(conversationInfo4.kind)) {
                            continue;
                        }
                        if (privateHeaderShown == 0) {
                            shareIntoActivity.contentLayout.addView(shareIntoActivity.viewFactory.l("Private chats"));
                            privateHeaderShown = 1;
                        }
                        String title = conversationInfo4.peerName + " \u00b7 in " + conversationInfo4.groupName;
                        String groupName = conversationInfo4.groupName;
                        String kind = conversationInfo4.kind;
                        TextView label = shareIntoActivity.viewFactory.b(title);
                        View card = shareIntoActivity.viewFactory.c(label);
                        // The card passes the conversation's own group and kind, so the dispatch
                        // can tell a private target from a group.
                        card.setOnClickListener(new DispatchClickListener(shareIntoActivity, groupName, kind, 7));
                        shareIntoActivity.contentLayout.addView(card);
                    }
                    return;
                }
        }
    }

    /**
     * Same fields as the first constructor, with the flag placed before the two payloads.
     */
    public UiActionTask(Object target, boolean flag, Object primary, Object secondary, int action) {
        this.action = action;
        this.target = target;
        this.flag = flag;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Fixes action 2: the URL goes to primary and the error to secondary, matching how the
     * share-result case reads them.
     */
    public UiActionTask(AnalysisActivity analysisActivity, String error, String url, boolean personal) {
        this.action = 2;
        this.target = analysisActivity;
        this.secondary = error;
        this.primary = url;
        this.flag = personal;
    }

    /**
     * Fixes action 3: the completion Runnable goes to primary, the repository to secondary, and
     * includeKnown to flag.
     */
    public UiActionTask(HistorySharingHelper chatRepository, Runnable runnable, boolean includeKnown, SharedRecordingRepository sharedRecordingRepository) {
        this.action = 3;
        this.target = chatRepository;
        this.primary = runnable;
        this.flag = includeKnown;
        this.secondary = sharedRecordingRepository;
    }
}
