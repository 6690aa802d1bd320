package app.chat;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.m0_2;
import androidx.fragment.app.o0_2;
import androidx.fragment.app.t0_2;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import h9.c0_2;
import h9.r0_2;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import app.device.SharingRangeCallback;
import app.device.UnsentDaysStore;
import app.device.ChatDatabaseHelper;
import app.device.DeviceRecord;
import app.device.RecordingRepository;
import app.device.HttpRequest;

import app.analysis.BackgroundTask;

import app.concurrent.AppExecutors;

import app.core.AppUtils;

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
import media.store.HeaderList;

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

public final class ChatSyncManager implements g3.f_2, z9.o_2 {

    public static volatile ChatSyncManager instance;
    public Object context;
    public Object running;
    public Object pending;
    public Object listeners;

    public ChatSyncManager(Object context, Object running, Object pending, Object listeners) {
        this.context = context;
        this.running = running;
        this.pending = pending;
        this.listeners = listeners;
    }

    // Encodes a date as yyyymmdd.
    public static int toDateKey(LocalDate date) {
        int yearPart = date.getYear() * 10000;
        int monthPart = date.getMonthValue() * 100 + yearPart;
        return date.getDayOfMonth() + monthPart;
    }

    /**
     * NaN and both infinities become null, any other value is boxed.
     */
    public static Double finiteOrNull(double value) {
        if (!Double.isNaN(value) && !Double.isInfinite(value)) {
            return value;
        }
        return null;
    }

    /**
     * The application context is kept, so the singleton never holds on to an Activity.
     */
    public static synchronized ChatSyncManager getInstance(Context context) {
        if (instance == null) {
            Context applicationContext = context.getApplicationContext();
            ChatSyncManager manager = new ChatSyncManager();
            manager.running = new AtomicBoolean(false);
            manager.pending = new AtomicBoolean(false);
            manager.listeners = new CopyOnWriteArrayList<Runnable>();
            manager.context = applicationContext;
            instance = manager;
        }
        return instance;
    }

    /**
     * Zero and negatives also become null.
     */
    public static Double positiveOrNull(double value) {
        if (!Double.isNaN(value) && !Double.isInfinite(value) && !(value <= 0.0)) {
            return value;
        }
        return null;
    }

    /**
     * Calls that arrive during a pass set pending and return at once, so any number of requests
     * made during one pass turn into one extra pass.
     */
    public void drainPending() {
        AtomicBoolean pending = (AtomicBoolean) this.pending;
        CopyOnWriteArrayList<Runnable> listeners = (CopyOnWriteArrayList<Runnable>) this.listeners;
        AtomicBoolean running = (AtomicBoolean) this.running;
        if (!running.compareAndSet(false, true)) {
            pending.set(true);
            return;
        }
        try {
            do {
                // Pending is cleared before the pass, so a request made while syncAll runs
                // triggers another loop.
                pending.set(false);
                syncAll();
            } while (pending.get());
        } finally {
            // Running is cleared before listeners run, so a listener may start a new drain itself.
            running.set(false);
            for (Runnable listener : listeners) {
                // remove() decides who runs a listener, so each one runs at most once even if two
                // drains finish together.
                if (listeners.remove(listener)) {
                    listener.run();
                }
            }
        }
    }

    /**
     * Requests a sync pass on the network executor. onDone (may be null) runs once the pass that
     * picks up this request has finished.
     */
    public void sync(Runnable onDone) {
        if (onDone != null) ((CopyOnWriteArrayList<Runnable>) this.listeners).add(onDone);
        AppExecutors.getInstance().network.execute(this::drainPending);
    }

    /**
     * Order of steps: pull every group, resend own messages not yet sent, send unsent days, then
     * post notifications if anything new arrived.
     */
    public void syncAll() {
        Context appContext = (Context) context;
        if (!PrefsProvider.settings(appContext).isSharingEnabled()) return;
        ArrayList<ChatMessage2> fresh = new ArrayList<>();
        for (EntryKey group : (ArrayList<EntryKey>) GroupStore.getGroups(appContext)) {
            try {
                // A failing group is logged and the remaining groups still sync.
                syncGroup(group, fresh);
            } catch (Exception e) {
                AppLogger.warn("ChatSyncManager", "sync of a group failed: " + e.getMessage());
            }
        }
        ChatRepository store = ChatRepository.getInstance(appContext);
        ArrayList<String[]> unsentConversations;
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
            DateUtils2.resendPending(appContext, conversation[0], conversation[1]);
        }
        AtomicBoolean sending = UnsentDaysStore.sending;
        SettingsStore settings = PrefsProvider.settings(appContext);
        if (settings.isSharingEnabled()) {
            JSONObject unsentDays = UnsentDaysStore.load(settings);
            // compareAndSet lets only one caller send unsent days; others skip this step rather
            // than wait.
            if (unsentDays.length() != 0 && sending.compareAndSet(false, true)) {
                try {
                    Context applicationContext = appContext.getApplicationContext();
                    RecordingRepository repository = new RecordingRepository(applicationContext);
                    ArrayList<DeviceRecord> devices = new ArrayList<>();
                    for (DeviceRecord device : (ArrayList<DeviceRecord>) repository.getDevices()) {
                        long deviceId = device.id;
                        // Devices with negative ids are left out, except id -999, which is kept.
                        if (deviceId < 0L && deviceId != -999L) {
                            continue;
                        }
                        devices.add(device);
                    }
                    long now = System.currentTimeMillis();
                    Iterator<String> groupNames = unsentDays.keys();
                    while (groupNames.hasNext()) {
                        String groupName = groupNames.next();
                        long dayMs = unsentDays.optLong(groupName, 0L);
                        EntryKey target = GroupStore.findGroup(applicationContext, groupName);
                        // Entries whose group is gone, is not in FULL mode, or has no day are
                        // cleared without sending.
                        if (target != null && (target.sharing == ChatTarget.FULL && dayMs > 0L)) {
                            ServerConfig server = ThemeColors.findServer(applicationContext, target);
                            // A missing or blocked server leaves the entry stored for a later
                            // pass.
                            if (server != null && !ServerStatus.isBlocked(DateUtils2.serverKey(server.url))) {
                                LocalDate day = DateUtils2.toLocalDate(dayMs);
                                SharingRangeCallback payload =
                                        new SharingRangeCallback(applicationContext, repository, devices, day, now);
                                // The entry is cleared only when sending returns a result;
                                // otherwise it is kept and retried.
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
        if (!fresh.isEmpty() && HealthSharingHelper.checkPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when missing, so its existing settings stay as they are.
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
                // Oldest first, so the last message of each list is the newest.
                unread = (ArrayList<ChatMessage2>) db.queryMessages("is_read=0 AND is_mine=0", null, "time ASC");
            }
            for (ChatMessage2 message : unread) {
                String key = message.groupName + "|" + message.conv;
                // The conversation currently open gets no notification.
                if (key.equals(SyncHelper.activeConversation)) continue;
                byConversation.computeIfAbsent(key, k -> new ArrayList<>()).add(message);
            }
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appContext);
            Person you = new Person.Builder().setName("You").build();
            for (Map.Entry<String, List<ChatMessage2>> entry : byConversation.entrySet()) {
                List<ChatMessage2> messages = entry.getValue();
                ChatMessage2 newest = messages.get(messages.size() - 1);
                // Conversation "g" is the group chat; any other value is the peer member id.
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
                // The request code and notification id both come from the conversation key, so a
                // newer notification replaces that conversation's previous one.
                PendingIntent contentIntent = PendingIntent.getActivity(appContext, entry.getKey().hashCode(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "chat_messages");
                builder.setSmallIcon(R.drawable.ic_nav_chat);
                builder.setStyle(style);
                builder.setContentTitle(title);
                builder.setContentText(SyncHelper.previewText(newest));
                builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                builder.setNumber(messages.size());
                builder.setContentIntent(contentIntent);
                builder.setAutoCancel(true);
                try {
                    int notificationId = entry.getKey().hashCode();
                    notificationManager.notify(null, notificationId, builder.build());
                } catch (SecurityException ignored) {
                }
            }
        }
    }

    /**
     * Pulls chat files for one group into the database, refreshes the member list, adds newly
     * stored messages from others to fresh, and trims messages older than the retention cutoff.
     */
    public void syncGroup(EntryKey group, ArrayList<ChatMessage2> fresh) {
        Context appContext = (Context) context;
        ChatRepository db = ChatRepository.getInstance(appContext);
        MemberKeys identity = HealthSharingHelper.getIdentity(appContext, group.name);
        if (identity == null) return;
        GroupScanner scan = GroupScanner.scan(appContext, group);
        // With no transfers the group is left untouched, members table included.
        if (scan.transfers.isEmpty()) return;
        HashSet<String> livePeers = new HashSet<>();
        // peer member id -> pair key, derived from the live group list.
        HashMap<String, PairKey> pairKeys = new HashMap<>();
        HashMap<String, String> peerTagToPeer = new HashMap<>();
        for (MemberRecord member : (Collection<MemberRecord>) scan.members.values()) {
            // The local member is never stored as a peer and gets no pair key.
            if (member.id.equals(identity.fingerprint)) continue;
            livePeers.add(member.id);
            String memberName = member.name;
            String signPub = Base64.getEncoder().encodeToString(member.signPub);
            String dhPub = Base64.getEncoder().encodeToString(member.dhPub);
            synchronized (db) {
                ContentValues values = new ContentValues();
                values.put("group_name", group.name);
                values.put("member_id", member.id);
                if (memberName == null) {
                    memberName = "";
                }
                values.put("name", memberName);
                values.put("sign_pub", signPub);
                values.put("dh_pub", dhPub);
                values.put("last_seen_ms", Long.valueOf(member.lastSeenMs));
                ((ChatDatabaseHelper) db.store).getWritableDatabase()
                        .insertWithOnConflict("members", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            PairKey pairKey = PairKey.derivePairKey(identity, member.id, member.dhPub);
            if (pairKey != null) {
                pairKeys.put(member.id, pairKey);
                for (GroupTransfer transfer : (ArrayList<GroupTransfer>) scan.transfers) {
                    // The tag is the part id plus the first 12 characters of a secret derived per
                    // part, built for every peer and part, so a private file's peerTag leads back
                    // to its sender.
                    peerTagToPeer.put(transfer.partId + "|"
                            + CryptoUtils.toHex(CryptoUtils.hmacSha256("file:" + transfer.partId, pairKey.key)).substring(0, 12), member.id);
                }
            }
        }
        // Runs after the member loop so livePeers is complete; stored members missing from the
        // live list are deleted.
        synchronized (db) {
            for (Member stored : (ArrayList<Member>) db.queryMembers(group.name)) {
                if (!livePeers.contains(stored.memberId)) {
                    ((ChatDatabaseHelper) db.store).getWritableDatabase()
                            .delete("members", "group_name=? AND member_id=?", new String[]{group.name, stored.memberId});
                }
            }
        }
        long cutoff = DateUtils2.retentionCutoff(appContext, group);
        for (GroupItem item : (Iterable<GroupItem>) scan.files) {
            MediaType topic = (MediaType) item.meta.topic;
            if (topic != MediaType.CHAT && topic != MediaType.DM) continue;
            // Files are re-read only when their modification time differs from the stored one, and
            // 0 is used when none is stored.
            String stateKey = group.name + "|" + item.transfer.partId + "|" + item.directory + "|" + item.file.name;
            long syncedMtime;
            synchronized (db) {
                try (Cursor cursor = ((ChatDatabaseHelper) db.store).getWritableDatabase()
                        .query("sync_state", new String[]{"mtime_ms"}, "file_key=?", new String[]{stateKey}, null,
                                null, null)) {
                    syncedMtime = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
                }
            }
            FileInfo file = item.file;
            if (syncedMtime == file.modifiedMs) continue;
            byte[] content = item.transfer.download(item.directory, file.name);
            // A failed download records no sync state, so the file is tried again on the next
            // pass.
            if (content == null) continue;

            String conversation;
            SignedEnvelope envelope;
            if (topic == MediaType.CHAT) {
                conversation = "g";
                // Group chat files open with the group key, private ones with a key derived from
                // the pair secret.
                envelope = SignedEnvelope.verify(item.transfer.groupKey.groupKey, content);
            } else {
                conversation = peerTagToPeer.get(item.transfer.partId + "|" + (String) item.meta.peerTag);
                PairKey pairKey;
                if (conversation == null) {
                    pairKey = null;
                } else {
                    pairKey = pairKeys.get(conversation);
                }
                // Private files whose tag matches no known peer are skipped.
                if (pairKey == null) continue;
                envelope = SignedEnvelope.verify(CryptoUtils.hmacSha256("key", pairKey.key), content);
            }
            MemberRecord sender = scan.findSigner(envelope);
            if (sender == null) continue;
            boolean mine = sender.id.equals(identity.fingerprint);
            // A private message is kept only if it was signed by the local member or by the peer
            // its tag maps to.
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
                            // hyphens.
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
                                // Entries without a positive time, or with neither text nor
                                // attachments, are dropped.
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
                if (incoming.time < cutoff) continue;
                incoming.groupName = group.name;
                incoming.conv = conversation;
                incoming.senderId = sender.id;
                incoming.senderName = sender.name;
                incoming.isMine = mine;
                incoming.isRead = mine;
                incoming.state = 0;
                for (ChatMessage attachment : (ArrayList<ChatMessage>) incoming.attachments) {
                    // Sources restart from an empty list holding only this part and directory.
                    attachment.sources = ChatMessage.addSource("[]", item.transfer.partId, item.directory);
                }
                // When the insert returns false, this location is only added as a further source
                // for each attachment.
                if (db.insertMessage(incoming)) {
                    if (!mine) fresh.add(incoming);
                    for (ChatMessage attachment : (ArrayList<ChatMessage>) ChatRepository.getInstance(appContext).getAttachmentsForMessage(incoming.id)) {
                        if (attachment.hasThumb) downloadPeerThumbnail(appContext, attachment);
                        if ("image".equals(attachment.kind)) AppUtil.downloadAttachment(appContext, attachment);
                    }
                } else {
                    for (ChatMessage attachment : (ArrayList<ChatMessage>) incoming.attachments) {
                        db.addAttachmentSource(attachment.id, item.transfer.partId, item.directory);
                    }
                }
            }
            // State is written even if parsing failed, so the same file is not read again until
            // its time changes.
            synchronized (db) {
                ContentValues values = new ContentValues();
                values.put("file_key", stateKey);
                values.put("mtime_ms", Long.valueOf(item.file.modifiedMs));
                ((ChatDatabaseHelper) db.store).getWritableDatabase()
                        .insertWithOnConflict("sync_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
        synchronized (db) {
            // Trimming runs after all files, so messages older than the cutoff never stay.
            db.deleteMessages("group_name=? AND time<?", new String[]{group.name, String.valueOf(cutoff)});
        }
    }

    /**
     * Tries each listed source in turn and stops after the first thumbnail written to disk.
     */
    private void downloadPeerThumbnail(Context appContext, ChatMessage attachment) {
        byte[] key = CryptoUtils.decodeBase64(attachment.key);
        for (String[] server : (ArrayList<String[]>) ChatMessage.parseSources(attachment.sources)) {
            ServerConfig config = PrefsProvider.serverConfig(appContext, server[0]);
            if (config == null || !config.enabled) continue;

            String part = server[1];
            String fileName = "m_" + attachment.id + "_t.enc";
            byte[] blob;
            try {
                HttpResponse response = HttpUtil.execute(HttpUtil.newGetRequest(config, part, fileName));
                // A non-200 reply or an exception moves on to the next source.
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
                thumbnail = ValueRounder.open(key, blob);
            }
            if (thumbnail == null) continue;

            File out = AppUtils.getMediaFile(appContext, attachment);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(thumbnail);
                attachment.thumbPath = out.getAbsolutePath();
                ChatRepository.getInstance(appContext).updateAttachment(attachment);
                // A write failure is logged and the next source is tried.
                return;
            } catch (Exception e) {
                AppLogger.warn("AttachmentTransfer", "thumb write failed: " + e.getMessage());
            }
        }
    }

    public void url(String url) {
        if (jb.m_2.a0(url, "ws:", true)) {
            String rest = url.substring(3);
            url = "http:".concat(rest);
        } else if (jb.m_2.a0(url, "wss:", true)) {
            String rest = url.substring(4);
            url = "https:".concat(rest);
        }
        tb.l_2 builder = new tb.l_2();
        builder.c(null, url);
        context = builder.a();
    }

    @Override
    public void Y(byte[] data, int offset, int length, g3.e_2 options, z1.e_2 output) {
        i3.a_2 cueBuilder = (i3.a_2) this.pending;
        z1.p_2 buffer = (z1.p_2) this.context;
        buffer.D(offset + length, data);
        buffer.F(offset);
        z1.p_2 inflatedBuffer = (z1.p_2) this.running;
        // zlib-compressed data starts with 0x78
        if (buffer.a() > 0 && (buffer.a[buffer.b] & 0xff) == 120) {
            if ((Inflater) this.listeners == null) {
                this.listeners = new Inflater();
            }
            Inflater inflater = (Inflater) this.listeners;
            if (buffer.a() > 0) {
                if (inflatedBuffer.a.length < buffer.a()) {
                    // The output starts at twice the compressed size and grows later if needed.
                    inflatedBuffer.b(buffer.a() * 2);
                }
                Inflater activeInflater = inflater == null ? new Inflater() : inflater;
                activeInflater.setInput(buffer.a, buffer.b, buffer.a());
                int written = 0;
                boolean inflated = false;
                try {
                    while (true) {
                        byte[] target = inflatedBuffer.a;
                        written += activeInflater.inflate(target, written, target.length - written);
                        if (activeInflater.finished()) {
                            inflatedBuffer.E(written);
                            inflated = true;
                            break;
                        }
                        // Stopping without finished() leaves inflated false, so the buffer keeps
                        // the bytes as received.
                        if (activeInflater.needsDictionary() || activeInflater.needsInput()) {
                            break;
                        }
                        byte[] grown = inflatedBuffer.a;
                        // The output buffer doubles whenever it fills before the stream ends.
                        if (written == grown.length) {
                            inflatedBuffer.b(grown.length * 2);
                        }
                    }
                } catch (DataFormatException e) {
                    // undecodable data is parsed as it was received
                } finally {
                    // Resetting lets the same Inflater be reused on the next call with no leftover
                    // state.
                    activeInflater.reset();
                }
                if (inflated) {
                    byte[] inflatedData = inflatedBuffer.a;
                    // The input buffer is replaced only by a completely inflated stream.
                    buffer.D(inflatedBuffer.c, inflatedData);
                }
            }
        }
        // Builder state is reset at the start of each call, so a display set never carries over
        // between calls.
        cueBuilder.d = 0;
        int[] palette = cueBuilder.b;
        z1.p_2 bitmapData = cueBuilder.a;
        cueBuilder.e = 0;
        cueBuilder.f = 0;
        cueBuilder.g = 0;
        cueBuilder.h = 0;
        cueBuilder.i = 0;
        bitmapData.C(0);
        cueBuilder.c = false;
        ArrayList<y1.b_2> cues = new ArrayList<>();
        // A section header takes 3 bytes, 1 for the type and 2 for the length, so fewer left
        // cannot start a section.
        while (buffer.a() >= 3) {
            int limit = buffer.c;
            int sectionType = buffer.t();
            int sectionLength = buffer.z();
            int nextSection = buffer.b + sectionLength;
            y1.b_2 cue;
            // A section that claims more bytes than remain jumps to the end of the data and yields
            // no cue.
            if (nextSection > limit) {
                buffer.F(limit);
                cue = null;
            } else {
                if (sectionType != 128) {
                    switch (sectionType) {
                        case 20:
                            {
                                // palette
                                if (sectionLength % 5 != 2) {
                                    break;
                                }
                                buffer.G(2);
                                Arrays.fill(palette, 0);
                                int entryCount = sectionLength / 5;
                                for (int entry = 0; entry < entryCount; entry++) {
                                    int index = buffer.t();
                                    int luma = buffer.t();
                                    int chromaRed = buffer.t();
                                    int chromaBlue = buffer.t();
                                    int alpha = buffer.t();
                                    double y = luma;
                                    double cr = chromaRed - 128;
                                    double cb = chromaBlue - 128;
                                    // Each channel is clamped to 0..255 and alpha goes in the top
                                    // byte; for example, luma 128 with both chroma values at 128
                                    // gives grey 128, 128, 128.
                                    palette[index] = z1.v_2.g((int) (1.402 * cr + y), 0, 255) << 16 | alpha << 24
                                            | z1.v_2.g((int) (y - 0.34414 * cb - cr * 0.71414), 0, 255) << 8
                                            | z1.v_2.g((int) (cb * 1.772 + y), 0, 255);
                                }
                                cueBuilder.c = true;
                                break;
                            }
                        case 21:
                            {
                                // bitmap object data
                                if (sectionLength < 4) {
                                    break;
                                }
                                buffer.G(3);
                                // Only a fragment with the top flag bit set carries the size
                                // header; later fragments append to the bitmap already started.
                                boolean firstFragment = (0x80 & buffer.t()) != 0;
                                int remaining = sectionLength - 4;
                                if (firstFragment) {
                                    if (remaining < 7) {
                                        break;
                                    }
                                    // The declared total counts the 4 bytes of width and height
                                    // read next, hence the subtraction of 4 below.
                                    int totalLength = buffer.w();
                                    if (totalLength < 4) {
                                        break;
                                    }
                                    cueBuilder.h = buffer.z();
                                    cueBuilder.i = buffer.z();
                                    totalLength -= 4;
                                    bitmapData.C(totalLength);
                                    // A first fragment spends 7 more bytes on total length, width
                                    // and height, so 4 + 7 = 11 bytes come before the pixel data.
                                    remaining = sectionLength - 11;
                                }
                                int position = bitmapData.b;
                                int bitmapLimit = bitmapData.c;
                                if (position < bitmapLimit && remaining > 0) {
                                    // The copy is clipped to the room left in bitmapData, so
                                    // fragments longer than the declared total are cut rather than
                                    // written past it.
                                    int count = Math.min(remaining, bitmapLimit - position);
                                    buffer.e(bitmapData.a, position, count);
                                    bitmapData.F(position + count);
                                }
                                break;
                            }
                        case 22:
                            // presentation composition
                            if (sectionLength < 19) {
                                break;
                            }
                            cueBuilder.d = buffer.z();
                            cueBuilder.e = buffer.z();
                            buffer.G(11);
                            cueBuilder.f = buffer.z();
                            cueBuilder.g = buffer.z();
                            break;
                        default:
                            break;
                    }
                    cue = null;
                } else {
                    // end of display set: build the cue from the collected sections
                    int dataLimit;
                    // A cue is built only when plane and object sizes are nonzero, a palette was
                    // seen, and the bitmap data has arrived in full, meaning the write position
                    // has reached its limit.
                    if (cueBuilder.d != 0 && cueBuilder.e != 0 && cueBuilder.h != 0 && cueBuilder.i != 0
                            && (dataLimit = bitmapData.c) != 0 && bitmapData.b == dataLimit && cueBuilder.c) {
                        bitmapData.F(0);
                        int pixelCount = cueBuilder.h * cueBuilder.i;
                        int[] pixels = new int[pixelCount];
                        int pixel = 0;
                        while (pixel < pixelCount) {
                            int colorIndex = bitmapData.t();
                            int next;
                            if (colorIndex != 0) {
                                next = pixel + 1;
                                pixels[pixel] = palette[colorIndex];
                            } else {
                                // A zero flags byte writes no pixels and moves to the next code.
                                int runFlags = bitmapData.t();
                                if (runFlags == 0) {
                                    continue;
                                }
                                // Bit 0x40 picks a 14-bit run length (low six bits, then one more
                                // byte) over a 6-bit one, so flags 0x45 followed by 0x10 give (5
                                // << 8) | 16 = 1296 pixels.
                                int runLength = (runFlags & 0x40) == 0 ? runFlags & 0x3f : (runFlags & 0x3f) << 8 | bitmapData.t();
                                // Bit 0x80 means a palette index byte follows; without it the run
                                // uses palette[0].
                                int runColor = (runFlags & 0x80) == 0 ? palette[0] : palette[bitmapData.t()];
                                next = runLength + pixel;
                                Arrays.fill(pixels, pixel, next, runColor);
                            }
                            pixel = next;
                        }
                        Bitmap bitmap = Bitmap.createBitmap(pixels, cueBuilder.h, cueBuilder.i, Bitmap.Config.ARGB_8888);
                        float left = cueBuilder.f;
                        float planeWidth = cueBuilder.d;
                        float top = cueBuilder.g;
                        float planeHeight = cueBuilder.e;
                        // Position and size are stored as fractions of the plane; an object 960
                        // wide on a plane 1920 wide gives 0.5.
                        float widthFraction = cueBuilder.h / planeWidth;
                        float heightFraction = cueBuilder.i / planeHeight;
                        cue = new y1.b_2(null, null, null, bitmap, top / planeHeight, 0, 0, left / planeWidth, 0, Integer.MIN_VALUE,
                                -3.4028235E38F, widthFraction, heightFraction, -16777216, Integer.MIN_VALUE, 0.0F);
                    } else {
                        cue = null;
                    }
                    // Collected state is cleared at every end section, whether or not a cue was
                    // built.
                    cueBuilder.d = 0;
                    cueBuilder.e = 0;
                    cueBuilder.f = 0;
                    cueBuilder.g = 0;
                    cueBuilder.h = 0;
                    cueBuilder.i = 0;
                    bitmapData.C(0);
                    cueBuilder.c = false;
                }
                // Reading resumes at the declared end of the section, so bytes a case left unread
                // are skipped.
                buffer.F(nextSection);
            }
            if (cue != null) {
                cues.add(cue);
            }
        }
        output.accept(new g3.a_2(cues, -9223372036854775807L, -9223372036854775807L));
    }

    public void addFragment(androidx.fragment.app.v_2 fragment) {
        if (((ArrayList) context).contains(fragment)) {
            throw new IllegalStateException("Fragment already added: " + fragment);
        }
        synchronized ((ArrayList) context) {
            ((ArrayList) context).add(fragment);
        }
        fragment.q = true;
    }

    public void addHeader(String name, String value) {
        HeaderList headers = (HeaderList) this.pending;
        HttpUtil.checkHeaderName(name);
        HttpUtil.checkHeaderValue(value, name);
        headers.add(name, value);
    }

    /**
     * Throws when no url was set; non-empty tags are copied, so later builder changes do not reach
     * the built request.
     */
    public HttpRequest build() {
        tb.m_2 url = (tb.m_2) this.context;
        if (url == null) {
            throw new IllegalStateException("url == null");
        }
        String method = (String) this.running;
        tb.k_2 headers = ((HeaderList) pending).build();
        Map tags = (LinkedHashMap) this.listeners;
        Map immutableTags;
        if (tags.isEmpty()) {
            immutableTags = f8.w_2.a;
        } else {
            immutableTags = Collections.unmodifiableMap(new LinkedHashMap<>(tags));
        }
        return new HttpRequest(url, method, headers, null, immutableTags);
    }

    public androidx.fragment.app.v_2 findActiveFragment(String who) {
        t0_2 stateManager = (t0_2) ((HashMap) running).get(who);
        if (stateManager != null) {
            return stateManager.c;
        }
        return null;
    }

    public androidx.fragment.app.v_2 findFragmentByWho(String who) {
        for (t0_2 stateManager : (Collection<t0_2>) ((HashMap) running).values()) {
            if (stateManager != null) {
                androidx.fragment.app.v_2 fragment = stateManager.c;
                if (!who.equals(fragment.k)) {
                    fragment = fragment.B.c.findFragmentByWho(who);
                }
                if (fragment != null) {
                    return fragment;
                }
            }
        }
        return null;
    }

    @Override
    public void g() {
        ((m4.w_2) running).g();
        ((ArrayList) ((lf.e_2) pending).d_2).add(new la.a_2((i9.b_2) f8.n_2.x0((ArrayList) listeners)));
    }

    @Override
    public void h(ga.g_2 name, la.f_2 value) {
        ((m4.w_2) context).h(name, value);
    }

    @Override
    public z9.o_2 i(ga.b_2 classId, ga.g_2 name) {
        return ((m4.w_2) context).i(classId, name);
    }

    @Override
    public void j(ga.g_2 name, Object value) {
        ((m4.w_2) context).j(name, value);
    }

    public ArrayList getActiveFragmentStateManagers() {
        ArrayList result = new ArrayList<>();
        for (t0_2 stateManager : (Collection<t0_2>) ((HashMap) running).values()) {
            if (stateManager != null) {
                result.add(stateManager);
            }
        }
        return result;
    }

    @Override
    public z9.p_2 l(ga.g_2 name) {
        return ((m4.w_2) context).l(name);
    }

    @Override
    public void m(ga.g_2 name, ga.b_2 enumClassId, ga.g_2 enumEntryName) {
        ((m4.w_2) context).m(name, enumClassId, enumEntryName);
    }

    /**
     * Null slots are returned as null, unlike getActiveFragmentStateManagers, which skips them.
     */
    public ArrayList getActiveFragments() {
        ArrayList result = new ArrayList<>();
        for (t0_2 stateManager : (Collection<t0_2>) ((HashMap) running).values()) {
            if (stateManager != null) {
                result.add(stateManager.c);
                continue;
            }
            result.add(null);
        }
        return result;
    }

    public h9.f_2 getClassDescriptor(ga.b_2 classId, List typeParameterCounts) {
        return (h9.f_2) ((wa.e_2) listeners).c(new c0_2(classId, typeParameterCounts));
    }

    /**
     * The list is copied under the lock; an empty list returns a shared immutable one.
     */
    public List getFragments() {
        if (((ArrayList) context).isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        synchronized ((ArrayList) context) {
            return new ArrayList<>((ArrayList) context);
        }
    }

    /**
     * Existing values of the name are dropped first; addHeader appends instead.
     */
    public void setHeader(String name, String value) {
        HeaderList headers = (HeaderList) this.pending;
        HttpUtil.checkHeaderName(name);
        HttpUtil.checkHeaderValue(value, name);
        headers.removeAll(name);
        headers.add(name, value);
    }

    /**
     * True when scope matches this one or any ancestor reached through context; a null parent ends
     * the chain with false.
     */
    public boolean isInChain(r0_2 scope) {
        if (!((r0_2) running).equals(scope)) {
            ChatSyncManager parent = (ChatSyncManager) this.context;
            if (parent == null || !parent.isInChain(scope)) {
                return false;
            }
        }
        return true;
    }

    public void makeActive(t0_2 stateManager) {
        androidx.fragment.app.v_2 fragment = stateManager.c;
        String who = fragment.k;
        HashMap active = (HashMap) this.running;
        // An id already in the active set is left as it is.
        if (active.get(who) != null) {
            return;
        }
        active.put(fragment.k, stateManager);
        if (m0_2.J(2)) {
            Log.v("FragmentManager", "Added fragment to active set " + fragment);
        }
    }

    public void makeInactive(t0_2 stateManager) {
        HashMap active = (HashMap) this.running;
        androidx.fragment.app.v_2 fragment = stateManager.c;
        if (fragment.I) {
            ((o0_2) listeners).e(fragment);
        }
        // Only a slot still holding this same state manager is cleared, and it is set to null, so
        // the key stays in the map.
        if (active.get(fragment.k) == stateManager && (t0_2) active.put(fragment.k, null) != null && m0_2.J(2)) {
            Log.v("FragmentManager", "Removed fragment from active set " + fragment);
        }
    }

    /**
     * The method must be non-empty; POST, PUT, PATCH, PROPPATCH and REPORT need a body, and a body
     * is refused where permitsRequestBody says no.
     */
    public void method(String method, y8.c0_2 body) {
        if (method.length() <= 0) {
            throw new IllegalArgumentException("method.isEmpty() == true");
        }
        if (body == null) {
            if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH") || method.equals("PROPPATCH")
                    || method.equals("REPORT")) {
                throw new IllegalArgumentException("method " + method + " must have a request body.");
            }
        } else if (!HttpUtil.permitsRequestBody(method)) {
            throw new IllegalArgumentException("method " + method + " must not have a request body.");
        }
        this.running = method;
    }

    /**
     * A null bundle removes the entry; the previous bundle is returned either way.
     */
    public Bundle setSavedState(String who, Bundle bundle) {
        HashMap savedState = (HashMap) this.pending;
        if (bundle != null) {
            return (Bundle) savedState.put(who, bundle);
        }
        return (Bundle) savedState.remove(who);
    }

    public void runInBackground(BackgroundTask task) {
        AppExecutors.get().background.execute(new BackgroundTask(this, 21, task));
    }

    public ChatSyncManager(wa.l_2 storageManager, h9.a0_2 module) {
        this.context = storageManager;
        this.running = module;
        pending = storageManager.b(new h9.e0_2(this, 1));
        listeners = storageManager.b(new h9.e0_2(this, 0));
    }

    public ChatSyncManager(int kind) {
        switch (kind) {
            case 3:
                context = new z1.p_2();
                running = new z1.p_2();
                pending = new i3.a_2();
                return;
            case 6:
                context = new ArrayList<>();
                running = new ArrayList<>();
                pending = new ArrayList<>();
                listeners = new ArrayList<>();
                return;
            case 8:
                listeners = new LinkedHashMap<>();
                // Requests default to GET.
                running = "GET";
                pending = new HeaderList((byte) 0, 3);
                return;
            default:
                context = new ArrayList<>();
                running = new HashMap<>();
                pending = new HashMap<>();
                return;
        }
    }

    public ChatSyncManager() {}
}
