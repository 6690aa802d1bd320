package app.chat;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import app.analysis.HeartRateSample;
import app.core.SettingsStore;
import app.device.DeviceInfo2;
import app.device.ExportUtils;
import app.device.LastSample;
import app.device.TripleStringListener;
import app.health.PrefsProvider;
import app.health.ServerConfig;
import app.log.AppLogger;
import app.share.ShareJsonBuilder;

/**
 * Public live upload to the shared group (the recording's "group" path of PublicShareRouter; the
 * solo path is DispatchHolder). ContentHelper kind 6 fills the fields. The ids are the ones the
 * live links of AnalysisActivity.buildShareText are made of: the group from the group name, the
 * user from user UUID, user name and group, the device from group, user and device name; the
 * data key is "live".
 */
public final class GroupShareUploader {
    public Context context;
    public SettingsStore store;
    public ShareJsonBuilder holder;

    /**
     * recordingActive goes into the meta (false for the "live ended" upload). The listener, when
     * there is one, is called once: (user id, link, null) on success, (null, null, message) on
     * failure.
     */
    public void uploadLive(List<HeartRateSample> samples, DeviceInfo2 device, String userUuid, String userName, String groupName, boolean recordingActive, TripleStringListener listener) {
        if (samples.isEmpty()) {
            report(listener, null, null, "No live samples");
            return;
        }
        String server = PrefsProvider.getServerUrl(context);
        if (server.isEmpty()) {
            report(listener, null, null, "Server URL not configured");
            return;
        }
        if (!server.endsWith("/")) {
            server = server.concat("/");
        }
        String gid = ExportUtils.pinFor(groupName);
        String uId = ExportUtils.userIdFor(gid, userName, userUuid);
        String dId = ExportUtils.deviceIdFor(gid, uId, device.getDisplayName());
        boolean locationOnly = store.isSharingLocationOnly();
        try {
            // In location-only mode only the newest sample is shared, and no CSV is sent.
            List<HeartRateSample> shared = locationOnly ? Collections.singletonList(samples.get(samples.size() - 1)) : samples;
            byte[] meta = holder.buildPublicMeta(userName, device.getDisplayName(), device.manufacturer, device.model, recordingActive, locationOnly, LastSample.lastValid(shared)).toString(2).getBytes(StandardCharsets.UTF_8);
            ServerConfig config = PrefsProvider.getServerConfig(context);
            String apiKey = config != null ? config.key : "guest";
            if (!locationOnly) {
                postUpload(server + "public_upload.php", apiKey, uId, gid, dId, "live", "csv", buildGzipCsv(shared, device, userName));
            }
            postUpload(server + "public_upload.php", apiKey, uId, gid, dId, "live", "meta", meta);
            report(listener, uId, ExportUtils.buildShareUrl(server, uId, gid, dId, "live"), null);
        } catch (Exception e) {
            AppLogger.error("GroupShareUploader", "uploadLive failed", e);
            report(listener, null, null, e.getMessage());
        }
    }

    private static void report(TripleStringListener listener, String id, String url, String error) {
        if (listener != null) {
            listener.onEvent(id, url, error);
        }
    }

    /** POSTs one part (kind "csv" or "meta") for user, group, device and data key to the url. */
    public static void postUpload(String url, String apiKey, String userId, String groupId, String deviceId, String dataKey, String kind, byte[] body) throws IOException {
        ChatRepository.sendCsvReport(url, apiKey, userId, groupId, deviceId, dataKey, kind, body);
    }

    public static byte[] buildGzipCsv(List<HeartRateSample> samples, DeviceInfo2 device, String userName) throws IOException {
        return ChatRepository.buildGzipCsv(samples, device, userName);
    }
}
