package app.device;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.analysis.HeartRateSample;
import pool.ByteBufferPool;
import app.concurrent.AppExecutors;
import app.core.SettingsStore;
import app.health.ChatTarget;
import app.health.EntryKey;
import app.health.GroupStore;
import app.health.GroupTransfer;
import app.share.ShareJsonBuilder;
import app.time.DateUtils2;
import app.trends.ActionTask;
import media.store.FileNames;

import org.cydarel.paiesque.recording.RecordingService;

/**
 * Exports recorded heart-rate data as per-day, per-device CSV files for groups.
 */
public final class HeartRateExporter {

    public final Context context;
    public final SettingsStore settings;
    public final RecordingRepository database;
    public final BleHeartRateManager manager;
    public final RecordingService service;
    public final ShareJsonBuilder crypto;

    // ── Mutable state ──────────────────────────────────────────────────────
    public volatile long lastTimestampMs;
    public volatile CopyOnWriteArrayList devices;

    public final ByteBufferPool cache = new ByteBufferPool(27);

    /**
     * The context comes from the first service's application context, while the service field
     * holds host; the two arguments may be different objects.
     */
    public HeartRateExporter(RecordingService service, SettingsStore prefs, RecordingRepository db,
                      BleHeartRateManager manager, RecordingService host) {
        this.context = service.getApplicationContext();
        this.settings = prefs;
        this.database = db;
        this.manager = manager;
        this.service = host;
        this.crypto = new ShareJsonBuilder(prefs);
    }

    /**
     * Schedule a group upload on the background executor. No-op if sharing is disabled.
     */
    public void scheduleGroupUpload() {
        if (!settings.isSharingEnabled()) return;

        // Copies are taken on the calling thread so the background task works on fixed lists even
        // if devices or participants change meanwhile. devices must be non-null here, or the copy
        // throws.
        ArrayList devicesSnapshot = new ArrayList<>(devices);
        ArrayList groupParticipants = new ArrayList<>(service.participants);
        long currentTime = lastTimestampMs;
        // Base-36 encoding of the timestamp in seconds
        String timeKey = Long.toString(Math.max(0L, currentTime / 1000L), 36);

        AppExecutors.getInstance().diskIO.execute(
                new ActionTask(this, groupParticipants, devicesSnapshot, timeKey));
    }

    /**
     * Export the past days (up to 60 days back, today excluded) that end after the group start.
     */
    public static void exportPastDays(Context context, RecordingRepository db, GroupTransfer transfer)
            throws IOException {
        long groupStart = DateUtils2.groupStartMillis(
                context, transfer.group, transfer.dirName);
        // Samples from today are never exported here; only fully past days are.
        long todayStart = startOfDaysAgo(0);
        ArrayList<DeviceInfo2> devices = db.getAllDevices();

        // i = 0 is today and is always skipped below, so at most 59 past days are exported.
        for (int i = 0; i < 60; i++) {
            long dayStart = startOfDaysAgo(i);
            // This is the last millisecond before the next midnight, and the range is inclusive.
            long dayEnd = startOfDaysAgo(i - 1) - 1L;

            // Days are visited newest first, so once a day ends before the group start, every
            // older day does too.
            if (dayEnd < groupStart) break;
            if (dayStart >= todayStart) continue;

            var prefix = FileNames.formatDay(dayStart);

            for (DeviceInfo2 device : devices) {
                // Negative device IDs are skipped, except the -999 ID.
                if (device.deviceId < 0 && device.deviceId != -999) continue;

                var samples = db.getSamplesInRange(
                        device.deviceId, Math.max(dayStart, groupStart), dayEnd);
                if (samples.isEmpty()) continue;

                var csvBytes = buildCsv(samples, device, transfer.deviceKey.fingerprint);
                var hash = transfer.deviceHash(device.getDisplayName());
                // The file name is the day prefix, "_", the device-name hash and ".enc". Two
                // devices with the same display name share a hash.
                transfer.uploadEncrypted(prefix + "_" + hash + ".enc", csvBytes);
            }
        }
    }

    /** Build CSV bytes for the given samples; only the header line when there are none. */
    public static byte[] buildCsv(List samples,
                                    DeviceInfo2 device, String deviceNameKey)
            throws IOException {
        // The initial capacity is about 80 bytes per sample, with a minimum of 256. For example,
        // 100 samples gives 8000.
        var baos = new ByteArrayOutputStream(Math.max(256, samples.size() * 80));
        // With no samples, only the 14-column header is written.
        if (samples.isEmpty()) {
            baos.write((
                    "timestamp,heart_rate,latitude,longitude,altitude_m,altitude_source,"
                    + "speed_kmh,distance_km,rmssd_1min_ms,rr_interval_ms,user_uuid,"
                    + "device_display_name,device_manufacturer,device_model\n")
                    .getBytes(StandardCharsets.UTF_8));
        } else {
            ExportUtils.writeCsv(
                    samples, baos, device.getDisplayName(), deviceNameKey,
                    device.manufacturer, device.model, true);
        }
        return baos.toByteArray();
    }

    /**
     * Filter samples for a single device by matching deviceId.
     */
    public static java.util.ArrayList<HeartRateSample> filterByDevice(
            java.util.ArrayList<HeartRateSample> list, DeviceInfo2 device) {
        var result = new java.util.ArrayList<HeartRateSample>();
        for (var s : list) {
            if (s.deviceId == device.deviceId) result.add(s);
        }
        return result;
    }

    /**
     * Build a CSV per device per day from startDate up to now and hand it to the transfer.
     */
    public static void exportDateRange(RecordingRepository db, GroupTransfer transfer,
                                      java.util.ArrayList<DeviceInfo2> devicesAtCutoff,
                                      LocalDate startDate, long now) throws IOException {
        var endDate  = DateUtils2.toLocalDate(now);
        var date = startDate;

        // Unlike exportPastDays, this includes today. A startDate after today's date exports
        // nothing.
        while (!date.isAfter(endDate)) {
            var dayStart      = DateUtils2.startOfDayMillis(date);
            // The last day is cut off at now rather than at midnight.
            var dayEnd = Math.min(now, DateUtils2.endOfDayMillis(date));
            var dateStr   = FileNames.formatDay(dayStart);

            for (var device : devicesAtCutoff) {
                var samples =
                        db.getSamplesInRange(device.deviceId, dayStart, dayEnd);
                if (samples.isEmpty()) continue;

                var csvBytes = buildCsv(samples, device, transfer.deviceKey.fingerprint);
                var hash = transfer.deviceHash(device.getDisplayName());
                transfer.uploadEncrypted(dateStr + "_" + hash + ".enc", csvBytes);
            }

            date = date.plusDays(1);
        }
    }

    /**
     * Midnight-epoch-ms for N days ago (0 = today, 1 = yesterday, 2 = two days ago, etc.)
     */
    public static long startOfDaysAgo(int daysAgo) {
        var c = Calendar.getInstance();
        // This uses the default time zone. Days are subtracted before the time fields are zeroed.
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Schedule the sync of unsent days on the background executor. No-op if sharing is disabled.
     */
    public void syncUnsentDays() {
        if (!settings.isSharingEnabled())
            return;

        ArrayList groupParticipants = new ArrayList<>(service.participants);
        // Captured on the calling thread for the background task.
        long scanTime = lastTimestampMs;

        AppExecutors.getInstance().diskIO.execute(
                new UnsentDaysTask(this, scanTime, groupParticipants));
    }

    /**
     * Return all groups from the global index whose chat target is not NOTHING.
     */
    public ArrayList<EntryKey> loadActiveGroups() {
        var result = new ArrayList<EntryKey>();
        // The loaded index is cast unchecked, so its elements must be EntryKey.
        for (EntryKey group : (ArrayList<EntryKey>) GroupStore.loadGroups(context)) {
            if (group.chat != ChatTarget.NOTHING) {
                result.add(group);
            }
        }
        return result;
    }
}
