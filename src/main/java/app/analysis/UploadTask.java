/*
 * Uploads one day of heart-rate samples as a gzipped CSV plus a JSON metadata document, then
 * reports a share URL or an error text through an ActivityNotifier. Nothing is sent while sharing
 * is disabled. The solo flag chooses between a solo upload, keyed by a hash of the device key, and
 * a group upload keyed by ids derived from the share id, user name and device. Both paths send the
 * CSV first and then the metadata, and build the URL only after both posts return.
 */
package app.analysis;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.cydarel.paiesque.analysis.AnalysisActivity;

import app.chat.ChatRepository;
import app.chat.GroupShareUploader;
import app.core.ContentHelper;
import app.core.DispatchHolder;
import app.core.SettingsStore;
import app.device.DeviceInfo2;
import app.device.ExportUtils;
import app.device.LastSample;
import app.health.PrefsProvider;
import app.health.ServerConfig;
import app.log.AppLogger;
import app.share.ShareJsonBuilder;
import media.store.FileNames;

public final class UploadTask implements Runnable {
    public final AnalysisActivity activity;
    public final ArrayList samples;
    public final DeviceInfo2 dayInfo;
    public final String deviceKey;
    public final String userName;
    public final String shareId;
    public final String shareKey;
    public final boolean solo;

    public UploadTask(AnalysisActivity activity, ArrayList samples, DeviceInfo2 dayInfo, String deviceKey, String userName, String shareId, String shareKey, boolean solo) {
        this.activity = activity;
        this.samples = samples;
        this.dayInfo = dayInfo;
        this.deviceKey = deviceKey;
        this.userName = userName;
        this.shareId = shareId;
        this.shareKey = shareKey;
        this.solo = solo;
    }

    @Override
    public final void run() {
        String password = this.shareKey;
        AnalysisActivity activity = this.activity;
        ContentHelper handler = activity.menuActionHelper;
        boolean solo = this.solo;
        // Each postMessage call passes either a URL with a null error or a null URL with an error
        // text.
        ActivityNotifier callback = new ActivityNotifier(activity, solo);
        if (!((SettingsStore) handler.extra).isSharingEnabled()) {
            AppLogger.debug("PublicShareRouter", "uploadDay skipped: sharing disabled");
            callback.postMessage(null, "Sharing disabled");
            return;
        }
        ArrayList samples = this.samples;
        DeviceInfo2 dayInfo = this.dayInfo;
        String deviceKey = this.deviceKey;
        if (solo) {
            DispatchHolder dispatch = (DispatchHolder) handler.secondary;
            Context context = (Context) dispatch.target;
            if (samples.isEmpty()) {
                callback.postMessage(null, "No samples to share");
                return;
            }
            // A null hash stops the solo upload with "No user" before anything is sent.
            String uuid = ExportUtils.soloHash(deviceKey);
            if (uuid == null) {
                callback.postMessage(null, "No user");
                return;
            }
            // The device name sent to the server is a short hash of dayInfo, not its display name.
            String deviceName = DispatchHolder.shortHash(dayInfo);
            try {
                LastSample last = LastSample.lastValid(samples);
                String name = ((SettingsStore) dispatch.delegate).getStringOrDefault("sharing_user_name", "");
                String meta = ((ShareJsonBuilder) dispatch.extra).buildPublicMeta(name, dayInfo.getDisplayName(), dayInfo.manufacturer, dayInfo.model, false, false, last).toString(2);
                byte[] metaBytes = meta.getBytes(StandardCharsets.UTF_8);
                // The day label comes from the first sample's timestamp, so the samples are
                // expected to be ordered or to belong to a single day.
                String day = FileNames.formatDay(((HeartRateSample) samples.get(0)).timestamp);
                String server = PrefsProvider.getServerUrl(context);
                // An empty URL turns into null and is reported as not configured. A URL without a
                // trailing slash gets one, so paths can be appended directly.
                if (server.isEmpty()) {
                    server = null;
                } else if (!server.endsWith("/")) {
                    server = server.concat("/");
                }
                if (server == null) {
                    callback.postMessage(null, "Server URL not configured");
                    return;
                }
                ServerConfig user = PrefsProvider.getServerConfig(context);
                // Uploads go out as "guest" when no server config is stored.
                String u = user != null ? user.username : "guest";
                byte[] csv = DispatchHolder.buildGzippedCsv(samples, dayInfo, deviceKey);
                // If the CSV post throws, the metadata is not sent and the exception's message is
                // reported instead.
                DispatchHolder.postSoloUpload(server, u, uuid, deviceName, day, "csv", csv);
                DispatchHolder.postSoloUpload(server, u, uuid, deviceName, day, "meta", metaBytes);
                String soloUrl = ExportUtils.buildSoloUrl(server, uuid);
                callback.postMessage(soloUrl, null);
                return;
            } catch (Exception e) {
                AppLogger.error("SoloShareUploader", "uploadDay failed", e);
                callback.postMessage(null, e.getMessage());
                return;
            }
        }
        GroupShareUploader repository = (GroupShareUploader) handler.primary;
        Object uSec = repository.context;
        if (samples.isEmpty()) {
            callback.postMessage(null, "No samples to share");
            return;
        }
        // The ids form a chain: the group id comes from shareId, the user id from the group, user
        // name and device key, and the device id from the group, user id and the device's display
        // name.
        String gid = ExportUtils.groupId(this.shareId);
        String userLabel = this.userName;
        String uId = ExportUtils.userId(gid, userLabel, deviceKey);
        String dId = ExportUtils.deviceId(gid, uId, dayInfo.getDisplayName());
        try {
            LastSample last = LastSample.lastValid(samples);
            String meta = ((ShareJsonBuilder) repository.holder).buildPublicMeta(userLabel, dayInfo.getDisplayName(), dayInfo.manufacturer, dayInfo.model, false, false, last).toString(2);
            byte[] metaBytes = meta.getBytes(StandardCharsets.UTF_8);
            Context context = (Context) uSec;
            String server = PrefsProvider.getServerUrl(context);
            if (server.isEmpty()) {
                callback.postMessage(null, "Server URL not configured");
                return;
            }
            if (!server.endsWith("/")) {
                server = server.concat("/");
            }
            ServerConfig u = PrefsProvider.getServerConfig(context);
            String un = u != null ? u.username : "guest";
            byte[] csv = ChatRepository.buildGzipCsv(samples, dayInfo, deviceKey);
            // Both parts go to public_upload.php under the server URL, with the share key as
            // password. The "csv" or "meta" argument tells them apart.
            ChatRepository.sendCsvReport(server + "public_upload.php", un, uId, gid, dId, password, "csv", csv);
            ChatRepository.sendCsvReport(server + "public_upload.php", un, uId, gid, dId, password, "meta", metaBytes);
            // The returned link embeds the share key, so anyone holding the URL has the password.
            String shareUrl = ExportUtils.buildShareUrl(server, uId, gid, dId, password);
            callback.postMessage(shareUrl, null);
        } catch (Exception e) {
            // Any failure inside this block, from building the metadata to either post, is logged
            // and its message passed back as the error.
            AppLogger.error("PublicShareUploader", "uploadDay failed", e);
            callback.postMessage(null, e.getMessage());
        }
    }
}
