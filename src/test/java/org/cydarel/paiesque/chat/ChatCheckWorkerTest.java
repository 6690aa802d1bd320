/*
 * Runs the periodic chat check worker once against the local sharing server from SharingSetup and
 * checks what one pass leaves behind. It verifies that new group and private messages are stored
 * unread, that an own pending message ends as sent, and that each conversation with news gets one
 * notification opening ChatActivity. It also checks that unsent recording days are uploaded only
 * to groups whose target is FULL, and that the unsent-days setting is then cleared. Each test gets
 * a fresh server and fresh app singletons from startServer and drops them in stopServer, so no
 * state carries between tests. The worker is built by class name through the default factory, as
 * WorkManager builds it, and its doWork runs on the test thread.
 */
package org.cydarel.paiesque.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.chat.ChatMessage2;
import app.chat.ChatRepository;
import app.core.SettingsStore;
import app.crypto.CryptoUtils;
import app.crypto.MemberKeys;
import app.crypto.PairKey;
import app.device.HeartRateExporter;
import app.device.RecordingRepository;
import app.health.ChatTarget;
import app.health.GroupItem;
import app.health.GroupScanner;
import app.health.GroupStore;
import app.health.PrefsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class ChatCheckWorkerTest {
    /**
     * Replaced before every test, so each test has its own server port, stores and singletons.
     */
    private SharingSetup setup;

    @Before
    public void startServer() throws Exception {
        setup = SharingSetup.start();
    }

    @After
    public void stopServer() {
        setup.stop();
    }

    /** The worker as WorkManager makes it from the periodic request, run once. */
    private ListenableWorker.Result check() throws Exception {
        // The worker gets a random id, empty input, no tags, run attempt 1 and generation 0. The
        // two trailing nulls fill the progress and foreground updater slots of the constructor.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, 0, Executors.newSingleThreadExecutor(),
                new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), WorkerFactory.getDefaultWorkerFactory(), null, null);
        // The default factory creates the worker by reflection from its class name. The cast fails
        // if that name resolves to another type. doWork runs synchronously, so every effect is in
        // place when it returns.
        return ((ChatCheckWorker) WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(setup.context, ChatCheckWorker.class.getName(), params)).doWork();
    }

    /**
     * Stores a message as Ann sent it in group runners, already read, dated a minute back. The
     * caller picks the state; the first test passes 1 for a message still waiting to go out and
     * expects 0 after the check.
     */
    private ChatMessage2 own(String id, String conv, String text, int state) {
        ChatMessage2 message = new ChatMessage2();
        message.id = id;
        message.groupName = "runners";
        message.conv = conv;
        // This is the same fingerprint the app derives from Ann's identity phrase, which start
        // saved, so the worker treats the message as its own.
        message.senderId = SharingSetup.annKeys("runners").fingerprint;
        message.senderName = "Ann";
        message.time = System.currentTimeMillis() - 60_000L;
        message.text = text;
        message.isMine = true;
        message.isRead = true;
        message.state = state;
        ChatRepository.getInstance(setup.context).insertMessage(message);
        return message;
    }

    @Test
    public void checkFetchesNewMessagesResendsOwnOnesAndNotifies() throws Exception {
        setup.join("runners");
        setup.bobWrites("runners", "chat_g.enc", SharingSetup.payload("long run on sunday?"));
        MemberKeys ann = SharingSetup.annKeys("runners");
        // Ann and Bob derive the same pair key from their own keys and the other's public key.
        // Bob's private file can therefore be found and opened only through that pair.
        PairKey pair = PairKey.derivePairKey(SharingSetup.bobKeys("runners"), ann.fingerprint, ann.xPublicKey);
        // The private file tag is an HMAC-SHA256 over "file:" plus the normalized server URL,
        // keyed with the pair key. The 32-byte result is 64 hex characters, and substring keeps
        // the first 12.
        String tag = CryptoUtils.toHex(CryptoUtils.hmacSha256("file:" + app.common.DateUtils2.normalizeUrl(setup.server.baseUrl()), pair.key)).substring(0, 12);
        // The file is sealed with a key derived as HMAC of "key" under the pair key, instead of
        // the group key the group file uses.
        setup.bobWrites("runners", "dm_" + tag + "_p.enc", CryptoUtils.hmacSha256("key", pair.key), SharingSetup.payload("just between us"));
        // Own message in state 1, waiting to be sent again.
        own("msg-pending1", "g", "count me in", 1);

        assertEquals(ListenableWorker.Result.success(), check());

        ChatRepository chats = ChatRepository.getInstance(setup.context);
        String bob = SharingSetup.bobKeys("runners").fingerprint;
        // The group message is stored as someone else's and unread, which is what the unread badge
        // and the notification rely on.
        assertEquals(1, chats.queryMessages("conv='g' AND is_mine=0 AND is_read=0 AND text=?", new String[] {"long run on sunday?"}, null).size());
        // A private conversation is keyed by the other member's fingerprint, so Bob's fingerprint
        // is both its conv and its sender.
        assertEquals(1, chats.queryMessages("conv=? AND sender_id=? AND text=?", new String[] {bob, bob, "just between us"}, null).size());
        // The resent message has moved from state 1 to 0.
        assertEquals(0, chats.queryMessages("id='msg-pending1'", null, null).get(0).state);

        List<Notification> shown = shadowOf((NotificationManager) setup.context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // There are two notifications, one for the group chat and one for Bob's private chat.
        assertEquals(2, shown.size());
        ArrayList<String> opens = new ArrayList<>();
        for (Notification n : shown) {
            assertEquals("chat_messages", n.getChannelId());
            // Robolectric keeps the intent inside each PendingIntent, so the test can read which
            // screen a tap would open.
            Intent chat = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
            opens.add(chat.getStringExtra("group") + "|" + chat.getStringExtra("conv"));
        }
        // Notification order is not fixed, so the group|conv pairs are checked with contains. The
        // list text is the failure message.
        assertTrue(opens.toString(), opens.contains("runners|g") && opens.contains("runners|" + bob));
    }

    @Test
    public void unsentRecordingDaysGoToFullGroupsOnlyAndAreThenForgotten() throws Exception {
        // Only runners wants the full data; walkers is joined with the NOTHING target.
        PrefsProvider.joinChat(setup.context, "runners", ChatTarget.FULL, PrefsProvider.loadServers(setup.context));
        PrefsProvider.joinChat(setup.context, "walkers", ChatTarget.NOTHING, PrefsProvider.loadServers(setup.context));
        // Both joins start background syncs; this waits for them so they don't overlap the worker.
        setup.awaitSync();
        RecordingRepository recordings = new RecordingRepository(setup.context);
        recordings.ensureUserExists();
        // Adds a device row and uses the returned row id for the sample.
        long device = recordings.upsertDevice("Polar H10 1A2B3C", "AA:BB:CC:DD:EE:FF", "Polar", "H10", null, null, null);
        long today = HeartRateExporter.startOfDaysAgo(0);
        ContentValues sample = new ContentValues();
        sample.put("user_id", 1);
        sample.put("device_id", device);
        // The sample is one second old, so it falls inside today, which starts at
        // startOfDaysAgo(0).
        sample.put("timestamp", System.currentTimeMillis() - 1000L);
        sample.put("heart_rate", 120);
        recordings.getDatabase().insert("recording_samples", null, sample);
        SettingsStore settings = PrefsProvider.getSettings(setup.context);
        // A JSON map from group name to the start of its unsent range; both groups are marked from
        // today.
        settings.putString("sharing_unsent_days_from", "{\"runners\":" + today + ",\"walkers\":" + today + "}");

        assertEquals(ListenableWorker.Result.success(), check());

        boolean dayFile = false;
        for (GroupItem item : GroupScanner.scan(setup.context, GroupStore.findGroup(setup.context, "runners")).files) {
            // Looks for a day file in Ann's directory. Its name is a date with optional dashes, an
            // underscore, 12 lowercase hex characters and .enc.
            dayFile |= item.directory.endsWith(SharingSetup.annKeys("runners").fingerprint) && item.file.name.matches("\\d{4}-?\\d{2}-?\\d{2}_[0-9a-f]{12}\\.enc");
        }
        assertTrue(dayFile);
        assertFalse(GroupScanner.scan(setup.context, GroupStore.findGroup(setup.context, "walkers")).files.iterator().hasNext());
        // The map is emptied, and the walkers entry goes too, so days a group does not take are
        // dropped rather than kept for later.
        assertEquals("{}", settings.getStringOrDefault("sharing_unsent_days_from", ""));
    }
}

