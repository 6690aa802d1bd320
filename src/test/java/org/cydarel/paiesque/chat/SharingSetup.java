package org.cydarel.paiesque.chat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.work.WorkManager;
import androidx.work.WorkManagerInitializer;

import app.chat.ChatRepository;
import app.chat.ChatSyncManager;
import app.concurrent.AppExecutors;
import app.core.SettingsStore;
import app.crypto.CryptoUtils;
import app.crypto.GroupKeys;
import app.crypto.MemberKeys;
import app.crypto.SignedEnvelope;
import app.health.ChatTarget;
import app.health.EntryKey;
import app.health.GroupStore;
import app.health.HealthSharingHelper;
import app.health.PrefsProvider;
import app.health.ProfilePublisher;
import app.health.ServerConfig;
import app.health.ServerStatus;
import app.health.ServerStatusStore;
import app.health.UsageLedger;
import app.sync.SyncHelper;
import app.trends.DataManager;

import org.cydarel.paiesque.PaiesqueApplication;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import bc.ValueRounder;
import server.SharingServer;

/**
 * Test side of the chat tests: the sharing server stand-in on a free port of 127.0.0.1, and the
 * sharing settings a user makes before chatting (sharing on, a name, an identity phrase, the
 * server in the list), written through the same stores the Sharing settings screen writes.
 */
public final class SharingSetup {
    public static final String ANN = "ann's phrase for the tests";
    public static final String BOB = "bob's phrase for the tests";

    public final Context context = RuntimeEnvironment.getApplication();
    public final SharingServer server;

    private SharingSetup(String apiKey) throws Exception {
        // The start-up's one-time resets (disk-io thread) hold the settings database; they finish first.
        AppExecutors.getInstance().ioExecutor.submit(() -> { }).get(60, TimeUnit.SECONDS);
        resetSingletons();
        // The host's part: Android runs the manifest's androidx.startup provider, which starts WorkManager.
        if (!WorkManager.isInitialized()) {
            AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer.class);
        }
        server = SharingServer.start(0, null, apiKey);
    }

    /** Sharing on as Ann, with the stand-in server switched on in the list (no key). */
    public static SharingSetup start() throws Exception {
        SharingSetup setup = new SharingSetup(null);
        setup.settings().setSharingEnabled(true);
        setup.identity("Ann", ANN);
        setup.useServer(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return setup;
    }

    /** A server that wants the API key apiKey. */
    public static SharingSetup startWithKey(String apiKey) throws Exception {
        SharingSetup setup = new SharingSetup(apiKey);
        setup.settings().setSharingEnabled(true);
        setup.identity("Ann", ANN);
        return setup;
    }

    public SettingsStore settings() {
        return (SettingsStore) ((PaiesqueApplication) context).dataManager.settingsManager;
    }

    /** The name and identity phrase, as the Sharing settings screen saves them. */
    public void identity(String name, String phrase) {
        HealthSharingHelper.saveUserName(context, name);
        settings().putGeneralString("sharing_identity_phrase", phrase);
        MemberKeys.cache.clear();
        ProfilePublisher.lastPublished.clear();
    }

    public void useServer(String key) {
        ArrayList<ServerConfig> servers = new ArrayList<>();
        servers.add(new ServerConfig(server.baseUrl(), key, true));
        PrefsProvider.saveServers(context, servers);
    }

    /** Joins the group on the switched-on servers, as the chat list's Join does. */
    public EntryKey join(String group) throws InterruptedException {
        PrefsProvider.joinChat(context, group, ChatTarget.NOTHING, PrefsProvider.loadServers(context));
        awaitSync();
        return GroupStore.findGroup(context, group);
    }

    /** Waits for the sync pass that a join or a screen started in the background. */
    public void awaitSync() throws InterruptedException {
        Thread.sleep(100);
        AtomicBoolean running = (AtomicBoolean) ChatSyncManager.getInstance(context).running;
        for (int i = 0; i < 200 && running.get(); i++) {
            Thread.sleep(50);
        }
    }

    /** Bob, another member, writes his profile and then name (e.g. "chat_g.enc") with the payload under the group key. */
    public void bobWrites(String group, String name, String payload) throws Exception {
        bobWrites(group, name, new GroupKeys(group).groupKey, payload);
    }

    /** As the app writes a member's files: signed by Bob, sealed with key, in his directory of the group. */
    public void bobWrites(String group, String name, byte[] key, String payload) throws Exception {
        memberWrites(group, bobKeys(group), "Bob", name, key, payload);
    }

    /** A member (keys, shown as displayName, no profile when null) writes name, sealed with key, in its directory. */
    public void memberWrites(String group, MemberKeys member, String displayName, String name, byte[] key, String payload) throws Exception {
        String dir = memberDir(group, member);
        if (displayName != null) {
            String profile = new JSONObject().put("v", 1).put("id", member.fingerprint).put("name", displayName)
                    .put("x", Base64.getEncoder().encodeToString(member.xPublicKey)).toString();
            put(dir + "/profile.enc", SignedEnvelope.sign(new GroupKeys(group).groupKey, member, System.currentTimeMillis(), profile.getBytes(StandardCharsets.UTF_8)));
        }
        put(dir + "/" + name, SignedEnvelope.sign(key, member, System.currentTimeMillis(), payload.getBytes(StandardCharsets.UTF_8)));
    }

    public static String memberDir(String group, MemberKeys member) {
        return CryptoUtils.toHex(CryptoUtils.hmacSha256("dir", new GroupKeys(group).authKey)).substring(0, 32) + "/" + member.fingerprint;
    }

    /** Bob's directory on the server: the group's hashed name, then his member id. */
    public static String bobDir(String group) {
        return memberDir(group, bobKeys(group));
    }

    /**
     * Bob uploads a file as the app sends an attachment (one part sealed with a new key, id id)
     * and gets back its "att" entry for a message.
     */
    public String bobAttaches(String group, String id, String name, byte[] content) throws Exception {
        byte[] key = new byte[32];
        new java.security.SecureRandom().nextBytes(key);
        put(bobDir(group) + "/m_" + id + "_00.enc", ValueRounder.encrypt(key, content, false));
        return new JSONObject().put("id", id).put("kind", "file").put("mime", "text/plain").put("name", name)
                .put("size", content.length).put("sha256", CryptoUtils.toHex(MessageDigest.getInstance("SHA-256").digest(content)))
                .put("key", Base64.getEncoder().encodeToString(key)).put("parts", 1).toString();
    }

    public void put(String path, byte[] body) throws Exception {
        HttpURLConnection put = (HttpURLConnection) new URL(server.baseUrl() + "put.php?p=" + URLEncoder.encode(path, "UTF-8")).openConnection();
        put.setRequestMethod("POST");
        put.setRequestProperty("X-Paiesque-Protocol", "4");
        put.setDoOutput(true);
        put.getOutputStream().write(body);
        int code = put.getResponseCode();
        (code == 200 ? put.getInputStream() : put.getErrorStream()).close();
        put.disconnect();
        if (code != 200) {
            throw new IllegalStateException("put.php answered " + code);
        }
    }

    public static MemberKeys bobKeys(String group) {
        return new MemberKeys(group, BOB);
    }

    public static MemberKeys annKeys(String group) {
        return new MemberKeys(group, ANN);
    }

    /** One sync pass, as the worker and the screens run it. */
    public void sync() {
        ChatSyncManager.getInstance(context).drainPending();
    }

    /** Lets background threads and the main looper run for about ms. */
    public static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a screen shows, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The view showing text, or the nearest clickable view around it (a card), as a tap finds it. */
    public static View tapTarget(View root, String text) {
        View found = findText(root, text);
        if (found == null) {
            throw new AssertionError("Nothing shows " + text + " in:\n" + texts(root));
        }
        while (!found.isClickable() && !found.isLongClickable() && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        return found;
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A chat payload as the app writes it: {"v":2,"messages":[...]}, ids from the texts, the last text a minute ago, each earlier one a minute before. */
    public static String payload(String... texts) {
        StringBuilder out = new StringBuilder("{\"v\":2,\"messages\":[");
        long now = System.currentTimeMillis();
        for (int i = 0; i < texts.length; i++) {
            out.append(i == 0 ? "" : ",").append("{\"id\":\"msg-").append(UUID.nameUUIDFromBytes(texts[i].getBytes(StandardCharsets.UTF_8))).append("\",\"time\":")
                    .append(now - (texts.length - i) * 60_000L).append(",\"text\":\"").append(texts[i]).append("\"}");
        }
        return out.append("]}").toString();
    }

    /** The decor view of the dialog shown last. */
    public static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    public void stop() {
        server.stop();
        resetSingletons();
    }

    /**
     * The app's singletons outlive a test's Application under Robolectric; each test starts from
     * its own.
     */
    private void resetSingletons() {
        try {
            Field repository = ChatRepository.class.getDeclaredField("instance");
            repository.setAccessible(true);
            repository.set(null, null);
            // FileProvider keeps the roots it resolved, under the previous test's data directory.
            Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ChatSyncManager.instance = null;
        PrefsProvider.cachedInstance = null;
        GroupStore.cachedGroups = null;
        ServerStatus.limitsByServer = null;
        ServerStatus.blockedUntil.clear();
        ServerStatusStore.statuses = new HashMap();
        UsageLedger.usage.clear();
        app.dates.DateUtils2.authRejected = false;
        MemberKeys.cache.clear();
        ProfilePublisher.lastPublished.clear();
        SyncHelper.activeConversation = null;
        // DataManager.getInstance handed this test's Application the previous test's instance.
        PaiesqueApplication app = (PaiesqueApplication) context;
        if (app.dataManager.context != context) {
            DataManager.instance = null;
            app.dataManager = DataManager.getInstance(app);
            app.components = app.dataManager;
            app.appComponent = new data.AppComponent(app.dataManager);
        }
    }
}
