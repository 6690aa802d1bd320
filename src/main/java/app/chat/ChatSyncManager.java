/*
 * Pulls chat and direct-message files from each group's transfers, verifies and stores their
 * messages in the local chat database, and posts one notification per conversation with unread
 * messages. Requests come through sync, which queues an optional completion callback and runs
 * drainPending on the network executor. drainPending uses the running and pending flags so one
 * syncAll pass runs at a time, and a request made during a pass causes another pass. syncAll calls
 * syncGroup for every group, then resends own messages still in state 1, uploads recorded unsent
 * days and builds notifications. syncGroup refreshes the members table, derives a pair key per
 * peer, and reads only files whose modification time differs from the one saved in sync_state.
 */
package app.chat;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.device.SharingRangeCallback;
import app.device.UnsentDaysStore;
import app.device.ChatDatabaseHelper;
import app.device.DeviceInfo2;
import app.device.RecordingRepository;

import app.analysis.BackgroundTask;

import app.concurrent.AppExecutors;

import app.healthconnect.AppUtils;

import app.net.HttpUtil;
import app.core.SettingsStore;

import app.http.HttpResponse;

import app.log.AppLogger;

import app.util.AppUtil;

import app.time.DateUtils2;

import app.text.NameFormatter;

import app.sync.SyncHelper;
import app.theme.ThemeColors;
import bc.ValueRounder;

import app.crypto.CryptoUtils;
import app.crypto.MemberKeys;
import app.crypto.PairKey;
import app.crypto.SignedEnvelope;

import media.store.FileInfo;
import media.store.MediaType;

import app.health.GroupTransfer;
import app.health.EntryKey;
import app.health.GroupStore;
import app.health.GroupItem;
import app.health.MemberRecord;
import app.health.GroupScanner;
import app.health.ServerStatus;
import app.health.PrefsProvider;
import app.health.ChatTarget;
import app.health.HealthSharingHelper;
import app.health.ServerConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.cydarel.paiesque.R;
import org.cydarel.paiesque.chat.ChatActivity;

public final class ChatSyncManager {

    /**
     * Lazily created by getInstance under the class lock; volatile so other threads see the fully
     * built manager.
     */
    public static volatile ChatSyncManager instance;
    /**
     * As set by getInstance: the application Context, then two AtomicBoolean flags (pass running,
     * pass requested) and the CopyOnWriteArrayList of completion callbacks that drainPending runs.
     */
    public Object context;
    public Object running;
    public Object pending;
    public Object listeners;

    /**
     * A parsed import file (app.task.BackgroundTask 4, UiActionTask 0, DialogClickListener2 0)
     * also travels in this class: context the samples, state the device name, holder the device
     * manufacturer and listeners the device model.
     */
    public Object state;
    public Object holder;

    public ChatSyncManager(Object context, Object running, Object pending, Object listeners) {
        this.context = context;
        this.running = running;
        this.pending = pending;
        this.listeners = listeners;
    }

    // Encodes a date as yyyymmdd.
    public static int toDateKey(LocalDate date) {
        // Multiplying the year by 10000 and the month by 100 leaves room for two digits each, so
        // month 3 and day 7 end the key in 0307 and keys sort in date order.
        int yearPart = date.getYear() * 10000;
        int monthPart = date.getMonthValue() * 100 + yearPart;
        return date.getDayOfMonth() + monthPart;
    }

    public static Double finiteOrNull(double value) {
        // NaN and both infinities become null; any other value is boxed and returned unchanged.
        if (!Double.isNaN(value) && !Double.isInfinite(value)) {
            return value;
        }
        return null;
    }

    public static synchronized ChatSyncManager getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context rather than the caller's context lets the long-lived
            // singleton outlive any activity that first asked for it.
            Context applicationContext = context.getApplicationContext();
            // Built with the no-argument constructor and filled afterwards; state and holder stay
            // null here.
            ChatSyncManager manager = new ChatSyncManager();
            manager.running = new AtomicBoolean(false);
            manager.pending = new AtomicBoolean(false);
            manager.listeners = new CopyOnWriteArrayList<Runnable>();
            manager.context = applicationContext;
            instance = manager;
        }
        return instance;
    }

    public static Double positiveOrNull(double value) {
        // Zero and negatives also give null, including -0.0 because -0.0 <= 0.0 is true.
        if (!Double.isNaN(value) && !Double.isInfinite(value) && !(value <= 0.0)) {
            return value;
        }
        return null;
    }

    public void drainPending() {
        AtomicBoolean pending = (AtomicBoolean) this.pending;
        CopyOnWriteArrayList<Runnable> listeners = (CopyOnWriteArrayList<Runnable>) this.listeners;
        AtomicBoolean running = (AtomicBoolean) this.running;
        // Whoever wins this flag runs the passes; a loser only sets pending so the winner loops
        // once more for it.
        if (!running.compareAndSet(false, true)) {
            pending.set(true);
            // The running pass may already have made its last pending check, so try once more.
            if (!running.compareAndSet(false, true)) {
                return;
            }
        }
        // Only listeners registered before a pass started are run when this drain ends.
        ArrayList<Runnable> served = new ArrayList<>();
        try {
            // pending is cleared before the listener snapshot and syncAll, so a request arriving
            // while syncAll runs sets it again and forces another iteration.
            do {
                pending.set(false);
                served.addAll(listeners);
                syncAll();
            } while (pending.get());
        } finally {
            // running is cleared before callbacks run, so a callback that calls sync can start a
            // new drain instead of being absorbed by this one.
            running.set(false);
            for (Runnable listener : served) {
                // remove succeeds only once per registration, so a callback copied into served on
                // several iterations, or served by another drain, still runs only once.
                if (listeners.remove(listener)) {
                    listener.run();
                }
            }
            // A request seen after the last pending check gets its own pass.
            if (pending.get()) {
                drainPending();
            }
        }
    }

    /**
     * Requests a sync pass on the network executor. onDone (may be null) runs once the pass that
     * picks up this request has finished.
     */
    public void sync(Runnable onDone) {
        // The callback is registered before the drain is queued so the pass that picks up this
        // request finds it in the listener list.
        if (onDone != null) ((CopyOnWriteArrayList<Runnable>) this.listeners).add(onDone);
        AppExecutors.getInstance().network.execute(this::drainPending);
    }

    /** The name other screens request a sync under. */
    public void post(Runnable onDone) {
        sync(onDone);
    }

    public void syncAll() {
        Context appContext = (Context) context;
        // With sharing turned off nothing is synced, resent or notified, although drainPending
        // still runs the waiting callbacks.
        if (!PrefsProvider.settings(appContext).isSharingEnabled()) return;
        ArrayList<ChatMessage2> fresh = new ArrayList<>();
        for (EntryKey group : (ArrayList<EntryKey>) GroupStore.getGroups(appContext)) {
            try {
                // Each group is synced on its own; a failure is logged and the remaining groups
                // are still processed.
                syncGroup(group, fresh);
            } catch (Exception e) {
                AppLogger.warn("ChatSyncManager", "sync of a group failed: " + e.getMessage());
            }
        }
        ChatRepository store = ChatRepository.getInstance(appContext);
        ArrayList<String[]> unsentConversations;
        // Only the query runs under the repository lock; the list is copied out so resendPending
        // runs without holding it.
        synchronized (store) {
            unsentConversations = new ArrayList<>();
            try (Cursor cursor = ((ChatDatabaseHelper) store.store).getWritableDatabase()
                    .rawQuery("SELECT DISTINCT group_name, conv FROM messages WHERE is_mine=1 AND state=?",
                            new String[]{String.valueOf(1)})) {
                while (cursor.moveToNext()) {
                    unsentConversations.add(new String[]{cursor.getString(0), cursor.getString(1)});
                }
            }
        }
        for (String[] conversation : unsentConversations) {
            messaging.DateUtils2.resendPending(appContext, conversation[0], conversation[1]);
        }
        // Shared flag that keeps a second pass, or other code using UnsentDaysStore, from
        // uploading unsent days at the same time; it is reset in the finally block even if sending
        // throws.
        AtomicBoolean sending = UnsentDaysStore.sending;
        SettingsStore settings = PrefsProvider.settings(appContext);
        if (settings.isSharingEnabled()) {
            JSONObject unsentDays = UnsentDaysStore.load(settings);
            if (unsentDays.length() != 0 && sending.compareAndSet(false, true)) {
                try {
                    Context applicationContext = appContext.getApplicationContext();
                    RecordingRepository repository = new RecordingRepository(applicationContext);
                    ArrayList<DeviceInfo2> devices = new ArrayList<>();
                    for (DeviceInfo2 device : repository.getAllDevices()) {
                        long deviceId = device.deviceId;
                        // Devices with negative ids are left out of the payload, except the id
                        // -999, which is kept.
                        if (deviceId < 0L && deviceId != -999L) {
                            continue;
                        }
                        devices.add(device);
                    }
                    long now = System.currentTimeMillis();
                    Iterator<String> groupNames = unsentDays.keys();
                    while (groupNames.hasNext()) {
                        String groupName = groupNames.next();
                        // unsentDays maps each group name to a day in milliseconds; a missing or
                        // unreadable value gives 0.
                        long dayMs = unsentDays.optLong(groupName, 0L);
                        EntryKey target = GroupStore.findGroup(applicationContext, groupName);
                        // Only existing groups with FULL sharing and a positive day are sent; any
                        // other entry is cleared at once so it is not retried.
                        if (target != null && (target.sharing == ChatTarget.FULL && dayMs > 0L)) {
                            ServerConfig server = ThemeColors.findServer(applicationContext, target);
                            // With no server or a blocked server the entry is left in place for a
                            // later pass.
                            if (server != null && !ServerStatus.isBlocked(DateUtils2.serverKey(server.url))) {
                                LocalDate day = DateUtils2.toLocalDate(dayMs);
                                SharingRangeCallback payload =
                                        new SharingRangeCallback(applicationContext, repository, devices, day, now);
                                // The day is cleared only when sendViaSession returns a non-null
                                // result; a null result keeps it for the next pass.
                                if (ThemeColors.sendViaSession(applicationContext, target, payload) != null) {
                                    UnsentDaysStore.clear(settings, groupName, dayMs);
                                    AppLogger.info("UnsentDays", "unsent day files sent to a group");
                                }
                            }
                        } else {
                            UnsentDaysStore.clear(settings, groupName, dayMs);
                        }
                    }
                } finally {
                    sending.set(false);
                }
            }
        }
        // Notifications need at least one new incoming message from this pass and the
        // POST_NOTIFICATIONS permission.
        if (!fresh.isEmpty() && HealthSharingHelper.checkPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when missing, so repeated passes keep its existing
            // settings.
            if (manager != null && manager.getNotificationChannel("chat_messages") == null) {
                NotificationChannel channel = new NotificationChannel(
                        "chat_messages", "Chat messages", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("New messages in your groups and private chats");
                manager.createNotificationChannel(channel);
            }
            ChatRepository db = ChatRepository.getInstance(appContext);
            LinkedHashMap<String, List<ChatMessage2>> byConversation = new LinkedHashMap<>();
            ArrayList<ChatMessage2> unread;
            synchronized (db) {
                // All unread incoming messages are shown, not only this pass's fresh ones, so each
                // notification lists the whole unread backlog of its conversation.
                unread = (ArrayList<ChatMessage2>) db.queryMessages("is_read=0 AND is_mine=0", null, "time ASC");
            }
            for (ChatMessage2 message : unread) {
                String key = message.groupName + "|" + message.conv;
                // The conversation currently open on screen, keyed the same "group|conv" way, gets
                // no notification.
                if (key.equals(SyncHelper.activeConversation)) continue;
                byConversation.computeIfAbsent(key, k -> new ArrayList<>()).add(message);
            }
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appContext);
            Person you = new Person.Builder().setName("You").build();
            for (Map.Entry<String, List<ChatMessage2>> entry : byConversation.entrySet()) {
                List<ChatMessage2> messages = entry.getValue();
                // Messages are in ascending time order, so the last entry is the newest.
                ChatMessage2 newest = messages.get(messages.size() - 1);
                // The group chat uses conversation id "g" and is titled with the group name; a
                // private chat is titled with the peer's stored name.
                String title = "g".equals(newest.conv)
                        ? newest.groupName : db.getSenderName(newest.groupName, newest.conv);
                NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(you);
                style.setConversationTitle("g".equals(newest.conv) ? title : null);
                style.setGroupConversation("g".equals(newest.conv));
                // Only the last six messages of a conversation are shown.
                for (int index = Math.max(0, messages.size() - 6); index < messages.size(); index++) {
                    ChatMessage2 message = messages.get(index);
                    String sender = NameFormatter.displayName(message.senderName, message.senderId);
                    Person person = new Person.Builder().setName(sender).setKey(message.senderId).build();
                    style.addMessage(SyncHelper.previewText(message), message.time, person);
                }
                Intent intent = ChatActivity.createIntent(appContext, newest.groupName, newest.conv);
                // The request code and the notification id both come from the "group|conv" key, so
                // a later pass replaces a conversation's notification instead of adding another.
                PendingIntent contentIntent = PendingIntent.getActivity(appContext, entry.getKey().hashCode(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "chat_messages");
                builder.setSmallIcon(R.drawable.ic_nav_chat);
                builder.setStyle(style);
                builder.setContentTitle(title);
                builder.setContentText(SyncHelper.previewText(newest));
                builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                // The badge count is the full unread count, even when only six messages are shown.
                builder.setNumber(messages.size());
                builder.setContentIntent(contentIntent);
                builder.setAutoCancel(true);
                // A SecurityException from notify is ignored so the remaining conversations are
                // still notified.
                try {
                    int notificationId = entry.getKey().hashCode();
                    notificationManager.notify(null, notificationId, builder.build());
                } catch (SecurityException ignored) {
                }
            }
        }
    }

    public void syncGroup(EntryKey group, ArrayList<ChatMessage2> fresh) {
        Context appContext = (Context) context;
        ChatRepository db = ChatRepository.getInstance(appContext);
        MemberKeys identity = HealthSharingHelper.getIdentity(appContext, group.name);
        // Without a local identity for this group no member keys or messages can be handled, so
        // the group is skipped.
        if (identity == null) return;
        GroupScanner scan = GroupScanner.scan(appContext, group);
        // With no transfers the group is left untouched, including its stored members.
        if (scan.transfers.isEmpty()) return;
        HashSet<String> livePeers = new HashSet<>();
        // peer member id -> pair key, derived from the live group list.
        HashMap<String, PairKey> pairKeys = new HashMap<>();
        HashMap<String, String> peerTagToPeer = new HashMap<>();
        for (MemberRecord member : (Collection<MemberRecord>) scan.members.values()) {
            // The local member is skipped, so livePeers and pairKeys hold only other members.
            if (member.id.equals(identity.fingerprint)) continue;
            livePeers.add(member.id);
            String memberName = member.name;
            String signPub = Base64.getEncoder().encodeToString(member.signPub);
            String dhPub = Base64.getEncoder().encodeToString(member.dhPub);
            synchronized (db) {
                ContentValues values = new ContentValues();
                values.put("group_name", group.name);
                values.put("member_id", member.id);
                // A null name is stored as an empty string.
                if (memberName == null) {
                    memberName = "";
                }
                values.put("name", memberName);
                values.put("sign_pub", signPub);
                values.put("dh_pub", dhPub);
                // CONFLICT_REPLACE overwrites an existing member row with the current name, keys
                // and last-seen time.
                values.put("last_seen_ms", Long.valueOf(member.lastSeenMs));
                ((ChatDatabaseHelper) db.store).getWritableDatabase()
                        .insertWithOnConflict("members", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // When no pair key can be derived, the member is still stored but their private files
            // cannot be matched or read.
            PairKey pairKey = PairKey.derivePairKey(identity, member.id, member.dhPub);
            if (pairKey != null) {
                pairKeys.put(member.id, pairKey);
                for (GroupTransfer transfer : (ArrayList<GroupTransfer>) scan.transfers) {
                    // Each private file carries a peer tag; this maps "partId|first 12 hex chars
                    // of HMAC-SHA256 over "file:" + partId" to the member, so transfer p1 gives a
                    // key "p1|" plus 12 hex digits.
                    peerTagToPeer.put(transfer.partId + "|"
                            + CryptoUtils.toHex(CryptoUtils.hmacSha256("file:" + transfer.partId, pairKey.key)).substring(0, 12), member.id);
                }
            }
        }
        synchronized (db) {
            // Stored members no longer present in the scan are removed, so the members table
            // mirrors the live group list.
            for (Member stored : (ArrayList<Member>) db.queryMembers(group.name)) {
                if (!livePeers.contains(stored.memberId)) {
                    ((ChatDatabaseHelper) db.store).getWritableDatabase()
                            .delete("members", "group_name=? AND member_id=?", new String[]{group.name, stored.memberId});
                }
            }
        }
        long cutoff = messaging.DateUtils2.retentionCutoff(appContext, group);
        for (GroupItem item : (Iterable<GroupItem>) scan.files) {
            MediaType topic = (MediaType) item.meta.topic;
            // Only chat and direct-message files are read; other media topics are ignored.
            if (topic != MediaType.CHAT && topic != MediaType.DM) continue;
            // The key covers group, transfer part, directory and file name, so the same file name
            // in another part or directory is tracked separately.
            String stateKey = group.name + "|" + item.transfer.partId + "|" + item.directory + "|" + item.file.name;
            long syncedMtime;
            synchronized (db) {
                try (Cursor cursor = ((ChatDatabaseHelper) db.store).getWritableDatabase()
                        .query("sync_state", new String[]{"mtime_ms"}, "file_key=?", new String[]{stateKey}, null,
                                null, null)) {
                    // A file never seen before reads as mtime 0.
                    syncedMtime = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
                }
            }
            FileInfo file = item.file;
            // Any difference in mtime, older or newer, makes the file be read again.
            if (syncedMtime == file.mtimeMs) continue;
            byte[] content = item.transfer.download(item.directory, file.name);
            // A failed download leaves sync_state unchanged, so the file is retried on the next
            // pass.
            if (content == null) continue;

            String conversation;
            SignedEnvelope envelope;
            if (topic == MediaType.CHAT) {
                conversation = "g";
                // Group chat files are checked against the transfer's group key.
                envelope = SignedEnvelope.verify(item.transfer.groupKey.groupKey, content);
            } else {
                conversation = peerTagToPeer.get(item.transfer.partId + "|" + (String) item.meta.peerTag);
                PairKey pairKey;
                if (conversation == null) {
                    pairKey = null;
                } else {
                    pairKey = pairKeys.get(conversation);
                }
                // A private file whose tag matches no peer with a pair key is skipped without
                // recording its mtime.
                if (pairKey == null) continue;
                // Private files are checked against a key derived from the pair key by HMAC over
                // the text "key".
                envelope = SignedEnvelope.verify(CryptoUtils.hmacSha256("key", pairKey.key), content);
            }
            // The envelope's signer must be a member of the current scan; otherwise the file is
            // skipped.
            MemberRecord sender = scan.findSigner(envelope);
            if (sender == null) continue;
            boolean mine = sender.id.equals(identity.fingerprint);
            // A private file counts only if its signer is this device's identity or the peer the
            // tag points to; group files accept any member.
            if (!mine && !"g".equals(conversation) && !sender.id.equals(conversation)) continue;

            ArrayList<ChatMessage2> messages = new ArrayList<>();
            try {
                JSONArray array = new JSONObject(new String(envelope.payload, StandardCharsets.UTF_8))
                        .optJSONArray("messages");
                if (array != null) {
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject object = array.optJSONObject(j);
                        if (object != null) {
                            String id = object.optString("id", "");
                            // Ids must be 8 to 40 characters of lowercase letters, digits or
                            // hyphens; other entries are dropped.
                            if (id.matches("^[a-z0-9-]{8,40}$")) {
                                ChatMessage2 parsed = new ChatMessage2();
                                parsed.id = id;
                                parsed.time = object.optLong("time", 0L);
                                parsed.text = object.optString("text", "");
                                JSONArray attachmentArray = object.optJSONArray("att");
                                if (attachmentArray != null) {
                                    for (int k = 0; k < attachmentArray.length(); k++) {
                                        JSONObject attachmentObject = attachmentArray.optJSONObject(k);
                                        ChatMessage attachment = (attachmentObject == null) ? null
                                                : ChatMessage.fromJson(attachmentObject);
                                        if (attachment != null) parsed.attachments.add(attachment);
                                    }
                                }
                                // A message needs a positive time and either text or at least one
                                // attachment.
                                if (parsed.time > 0L && (!parsed.text.isEmpty() || !parsed.attachments.isEmpty())) {
                                    messages.add(parsed);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // a malformed payload keeps the messages parsed so far
            }
            for (ChatMessage2 incoming : messages) {
                // Messages older than the group's retention cutoff are not stored.
                if (incoming.time < cutoff) continue;
                incoming.groupName = group.name;
                incoming.conv = conversation;
                incoming.senderId = sender.id;
                incoming.senderName = sender.name;
                incoming.isMine = mine;
                // Own messages are stored as already read so they never raise a notification.
                incoming.isRead = mine;
                incoming.state = 0;
                for (ChatMessage attachment : (ArrayList<ChatMessage>) incoming.attachments) {
                    // The source list is rebuilt from an empty list with just this transfer's part
                    // and directory.
                    attachment.sources = ChatMessage.addSource("[]", item.transfer.partId, item.directory);
                }
                // A true result means the message is new: incoming ones feed notifications, and
                // thumbnails and image attachments are fetched.
                if (db.insertMessage(incoming)) {
                    if (!mine) fresh.add(incoming);
                    for (ChatMessage attachment : (ArrayList<ChatMessage>) ChatRepository.getInstance(appContext).getAttachmentsForMessage(incoming.id)) {
                        if (attachment.hasThumb) downloadPeerThumbnail(appContext, attachment);
                        if ("image".equals(attachment.kind)) AppUtil.downloadAttachment(appContext, attachment);
                    }
                } else {
                    // An already stored message only gains this transfer as another place its
                    // attachments can be fetched from.
                    for (ChatMessage attachment : (ArrayList<ChatMessage>) incoming.attachments) {
                        db.addAttachmentSource(attachment.id, item.transfer.partId, item.directory);
                    }
                }
            }
            // The mtime is saved even if some messages were dropped, so an unchanged file is not
            // read again.
            synchronized (db) {
                ContentValues values = new ContentValues();
                values.put("file_key", stateKey);
                values.put("mtime_ms", Long.valueOf(item.file.mtimeMs));
                ((ChatDatabaseHelper) db.store).getWritableDatabase()
                        .insertWithOnConflict("sync_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
        synchronized (db) {
            // Messages that have aged past the cutoff are deleted after all files are processed.
            db.deleteMessages("group_name=? AND time<?", new String[]{group.name, String.valueOf(cutoff)});
        }
    }

    private void downloadPeerThumbnail(Context appContext, ChatMessage attachment) {
        // The same attachment key is used for every source tried below.
        byte[] key = CryptoUtils.decodeBase64(attachment.key);
        // Each source is a pair of server id and part name; sources whose server is unknown or
        // disabled are skipped.
        for (String[] server : (ArrayList<String[]>) ChatMessage.parseSources(attachment.sources)) {
            ServerConfig config = PrefsProvider.serverConfig(appContext, server[0]);
            if (config == null || !config.enabled) continue;

            String part = server[1];
            String fileName = "m_" + attachment.id + "_t.enc";
            byte[] blob;
            try {
                HttpResponse response = HttpUtil.execute(HttpUtil.newGetRequest(config, part, fileName));
                // Only a 200 response is used; any other code or an exception moves on to the next
                // source.
                if (response.code == 200) {
                    blob = response.body;
                } else {
                    blob = null;
                }
            } catch (Exception e) {
                blob = null;
            }
            byte[] thumbnail;
            if (blob == null) {
                thumbnail = null;
            } else {
                // ValueRounder.open with the attachment key turns the downloaded blob into
                // thumbnail bytes; a null result moves on to the next source.
                thumbnail = ValueRounder.open(key, blob);
            }
            if (thumbnail == null) continue;

            File out = AppUtils.getThumbnailFile(appContext, attachment);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(thumbnail);
                attachment.thumbPath = out.getAbsolutePath();
                ChatRepository.getInstance(appContext).updateAttachment(attachment);
                // The first thumbnail written ends the search; a write failure is logged and the
                // next source is tried.
                return;
            } catch (Exception e) {
                AppLogger.warn("AttachmentTransfer", "thumb write failed: " + e.getMessage());
            }
        }
    }

    public void runInBackground(BackgroundTask task) {
        // The task is handed to the background executor wrapped in a BackgroundTask built with
        // this manager and the constant 21.
        AppExecutors.get().background.execute(new BackgroundTask(this, 21, task));
    }

    /**
     * Used by getInstance, which sets the fields after construction.
     */
    public ChatSyncManager() {}
}
