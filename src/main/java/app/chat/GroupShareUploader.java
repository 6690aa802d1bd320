package app.chat;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.analysis.HeartRateSample;
import app.analysis.UiActionTask;
import app.concurrent.AppExecutors;
import app.core.SettingsStore;
import app.device.DeviceInfo2;
import app.device.ExportUtils;
import app.device.LastSample;
import app.device.TripleStringListener;
import app.health.PrefsProvider;
import app.health.ServerConfig;
import app.log.AppLogger;
import app.share.ShareJsonBuilder;
import app.sharing.SharedRecordingRepository;

/**
 * The group side of the sharing router: live samples go to the public share of a group (the
 * same user, group and device ids as a day shared from the analysis screen), and the shared
 * history is synced before a follow-up task. The repository carries the application context,
 * the settings and the meta builder.
 */
public final class GroupShareUploader implements ChatRepository.SharingJobs {

    /**
     * The gzip CSV goes before the meta; in location-only mode only the meta of the newest sample
     * is sent. Every exit reports once through listener when there is one.
     */
    @Override
    public void uploadLive(ChatRepository repository, ArrayList<?> samples, DeviceInfo2 device, String userUuid,
                           String userName, String groupName, boolean recordingActive, TripleStringListener listener) {
        Context context = (Context) repository.context;
        SettingsStore settings = (SettingsStore) repository.settings;
        List<HeartRateSample> all = (List<HeartRateSample>) samples;
        if (all.isEmpty()) {
            if (listener != null) listener.onEvent(null, null, "No live samples");
            return;
        }
        if (groupName == null || groupName.trim().isEmpty()) {
            if (listener != null) listener.onEvent(null, null, "No group");
            return;
        }
        boolean locationOnly = settings.isSharingLocationOnly();
        try {
            List<HeartRateSample> upload = locationOnly ? Collections.singletonList(all.get(all.size() - 1)) : all;
            String gid = ExportUtils.groupId(groupName);
            String uId = ExportUtils.userId(gid, userName, userUuid);
            String dId = ExportUtils.deviceId(gid, uId, device.getDisplayName());
            byte[] meta = ((ShareJsonBuilder) repository.holder).buildPublicMeta(settings.getStringOrDefault("sharing_user_name", ""),
                    device.getDisplayName(), device.manufacturer, device.model, recordingActive, locationOnly,
                    LastSample.lastValid(upload)).toString(2).getBytes(StandardCharsets.UTF_8);
            String server = PrefsProvider.serverUrl(context);
            if (server.isEmpty()) {
                if (listener != null) listener.onEvent(null, null, "Server URL not configured");
                return;
            }
            if (!server.endsWith("/")) server = server.concat("/");
            ServerConfig config = PrefsProvider.serverConfig(context);
            // Without a stored server config, uploads use the guest key.
            String apiKey = config == null ? "guest" : config.key;
            if (!locationOnly) {
                ChatRepository.sendCsvReport(server + "public_upload.php", apiKey, uId, gid, dId, "live", "csv",
                        ChatRepository.buildGzipCsv(new ArrayList<>(upload), device, userUuid));
            }
            ChatRepository.sendCsvReport(server + "public_upload.php", apiKey, uId, gid, dId, "live", "meta", meta);
            if (listener != null) listener.onEvent(uId, ExportUtils.buildShareUrl(server, uId, gid, dId, "live"), null);
        } catch (Exception e) {
            AppLogger.error("PublicShareUploader", "uploadLive failed", e);
            if (listener != null) listener.onEvent(null, null, e.getMessage());
        }
    }

    /** The sync runs on the background executor as UiActionTask action 3, which posts onDone. */
    @Override
    public void runAfterPrepare(ChatRepository repository, boolean includeKnown, Runnable onDone) {
        Context context = (Context) repository.context;
        AppExecutors.getInstance().background.execute(
                new UiActionTask(repository, onDone, includeKnown, SharedRecordingRepository.getInstance(context)));
    }
}
