package app.health;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import app.common.DateUtils2;
import app.crypto.CryptoUtils;
import app.crypto.GroupKeys;
import app.crypto.MemberKeys;
import app.crypto.SignedEnvelope;
import app.http.HttpResponse;
import app.log.AppLogger;
import app.net.HttpUtil;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One group on one server, as this phone writes to it. The group's files live under groupHash
 * (list.php?g=groupHash); each member writes only its own directory groupHash/&lt;member id&gt;
 * (dirPath) through put.php, starting with its profile (GroupScanner.PROFILE_FILE). dirName is the
 * server key (the normalised address) that limits, usage and attachment sources are kept under.
 */
public final class GroupTransfer {
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    public final EntryKey group;
    public final ServerConfig server;
    public final GroupKeys groupKey;
    /** This phone's keys in the group; they sign every file it writes. */
    public final MemberKeys deviceKey;
    public final String groupHash;
    public final String dirName;
    /** The server key again, as chat code names the origin of a listed file. */
    public final String partId;
    public final String dirPath;
    /** True when this member had no profile on the server before this transfer was opened. */
    public boolean isNew;
    public long createdAt;

    private GroupTransfer(EntryKey group, ServerConfig server, GroupKeys groupKey, MemberKeys deviceKey) {
        this.group = group;
        this.server = server;
        this.groupKey = groupKey;
        this.deviceKey = deviceKey;
        // The server sees only a value derived from the group key, never the group name.
        this.groupHash = CryptoUtils.toHex(CryptoUtils.hmacSha256("dir", groupKey.authKey)).substring(0, 32);
        this.dirName = DateUtils2.normalizeUrl(server.url);
        this.partId = dirName;
        this.dirPath = groupHash + "/" + deviceKey.fingerprint;
        this.createdAt = System.currentTimeMillis();
    }

    /**
     * The transfer for the group on that server, with this member's profile published there when
     * it is missing or has changed; null without an identity (phrase too short) or when the
     * profile cannot be checked or written.
     */
    public static GroupTransfer open(Context context, EntryKey group, ServerConfig server) {
        MemberKeys identity = HealthSharingHelper.getIdentity(context, group.name);
        if (identity == null || server == null) return null;
        GroupKeys keys = GroupKeys.cache.computeIfAbsent(group.name, GroupKeys::new);
        GroupTransfer transfer = new GroupTransfer(group, server, keys, identity);
        try {
            transfer.publishProfile(context);
        } catch (Exception e) {
            AppLogger.warn("GroupTransfer", "profile not published: " + e.getMessage());
            return null;
        }
        return transfer;
    }

    /**
     * Writes profile.enc, a SignedEnvelope under the group key whose payload is
     * {"v":1,"id":fingerprint,"name":...,"x":base64 X25519 key}, unless this exact profile was
     * already written to the server by this process (ProfilePublisher.lastPublished).
     */
    private void publishProfile(Context context) throws IOException, JSONException {
        String profile = new JSONObject()
                .put("v", 1)
                .put("id", deviceKey.fingerprint)
                .put("name", PrefsProvider.getSenderName(context).trim())
                .put("x", Base64.getEncoder().encodeToString(deviceKey.xPublicKey))
                .toString();
        String publishedKey = dirName + "|" + dirPath;
        if (profile.equals(ProfilePublisher.lastPublished.get(publishedKey))) return;
        // A member is new on the server when its directory holds no profile yet.
        isNew = download(dirPath, GroupScanner.PROFILE_FILE) == null;
        uploadEncrypted(GroupScanner.PROFILE_FILE, profile.getBytes(StandardCharsets.UTF_8));
        ProfilePublisher.lastPublished.put(publishedKey, profile);
    }

    /** The stored bytes of dir/name, or null when the server has no such file. */
    public byte[] download(String dir, String name) throws IOException {
        HttpResponse response = HttpUtil.execute(HttpUtil.newGetRequest(server, dir, name));
        if (response.code == 200) return response.body;
        if (response.code == 404) return null;
        if (response.code >= 500) ServerStatusStore.markFailure(dirName);
        throw new IOException("Download failed: HTTP " + response.code);
    }

    /** Stores bytes that are already sealed as name in this member's directory (put.php). */
    public void uploadFile(String name, byte[] data) throws IOException {
        String base = server.url.endsWith("/") ? server.url : server.url + "/";
        String path = URLEncoder.encode(dirPath + "/" + name, StandardCharsets.UTF_8.name());
        Request request = new Request.Builder()
                .url(base + "put.php?p=" + path)
                .header("X-Api-Key", server.key == null ? "" : server.key)
                .header("User-Agent", "Paiesque/143")
                .header("X-Paiesque-Protocol", "4")
                .post(RequestBody.create(data, OCTET_STREAM))
                .build();
        try (Response response = client.newCall(request).execute()) {
            int code = response.code();
            if (code == 200) {
                app.dates.DateUtils2.authRejected = false;
                return;
            }
            ResponseBody body = response.body();
            String text = body == null ? "" : body.string();
            if (code >= 500) ServerStatusStore.markFailure(dirName);
            if (code == 401 || code == 403) {
                app.dates.DateUtils2.authRejected = true;
                String error = app.dates.DateUtils2.parseErrorCode(text);
                if ("protocol_missing".equals(error) || "protocol_too_old".equals(error)) {
                    throw new app.sharing.VersionRejectedException("Server rejected this app version: " + error);
                }
            }
            throw new IOException("Upload failed: HTTP " + code + " " + text);
        }
    }

    /** Signs plain bytes with this member's key, seals them with the group key and stores them as name. */
    public void uploadEncrypted(String name, byte[] plain) throws IOException {
        uploadFile(name, SignedEnvelope.sign(groupKey.groupKey, deviceKey, System.currentTimeMillis(), plain));
    }

    /** A short name for one of this member's devices in file names: the same label gives the same hash. */
    public String deviceHash(String deviceLabel) {
        return CryptoUtils.toHex(CryptoUtils.hmacSha256("device:" + deviceLabel, deviceKey.memberSeed)).substring(0, 12);
    }
}
