/*
 * Streams per-day health readings from the database to a DailyMetricWriter, or continues a share
 * flow after a chat error, depending on which constructor built the instance. The first
 * constructor stores a kind: kind 0 reads HRV samples and any other kind reads heart rates capped
 * by the consumer's highMinutes. In both cases execute queries rows between two date keys in date
 * and timestamp order, buffers each day's rows and hands every finished day to the writer. The
 * second constructor stores share-flow values, and showError records the message or toasts the
 * error before asking the activity to process the next shared URI.
 */
package app.trends;

import android.database.Cursor;
import android.widget.Toast;

import app.chat.ChatMessage;
import app.chat.ProgressListener;
import app.core.ContentHelper;
import app.core.DispatchHolder;
import app.log.AppLogger;
import re.HeartRateSample;
import re.HrvSample;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;

import org.cydarel.paiesque.chat.ShareIntoActivity;

/**
 * One class serves two unrelated call paths, so each instance must be used only through the method
 * that matches the constructor that built it.
 */
public final class ReadingStreamTask implements DateRangeTask, ProgressListener {

    /**
     * Selects the branch in execute: 0 for HRV and anything else for heart rate; the share-flow
     * constructor sets 2.
     */
    public final int kind;
    /**
     * Holds a DataManager for streaming or a ShareIntoActivity for the share flow, and is cast
     * back accordingly.
     */
    public final Object target;
    /**
     * Device filter for streaming, where -1 drops the DEVICE_ID condition, or the position of the
     * current shared URI.
     */
    public final int index;
    public final Object listener;
    /**
     * Sample array for streaming or the prompt string for the share flow; Object[] arrays are
     * stored, so the cast in execute succeeds only if the array was created as the matching sample
     * type.
     */
    public final Serializable samples;
    /**
     * An int[] of capacities for streaming or the provider string for the share flow.
     */
    public final Serializable counts;

 /**
  * Streaming constructor: consumer must be a ProcessingState for kind 0 and a DeviceSyncSettings
  * otherwise, because execute casts it that way.
  */
 public ReadingStreamTask(DataManager holder, int deviceId, Object consumer, Object[] activeDays, int[] capacities, int kind) {
 this.kind = kind;
 this.target = holder;this.index = deviceId;this.listener = consumer;this.samples = activeDays;this.counts = capacities;}


    // kind 0 streams HRV readings, any other kind streams heart rates up to the consumer's upper bound
    @Override
    public void execute(int sinceDate, int endDate) {
        switch (kind) {
            case 0: {
                // The range is half-open: rows with LOCAL_DATE >= sinceDate and < endDate; the
                // start is bound with String.valueOf and the end through toDateKeyString.
                DataManager holder = (DataManager) target;int dateKey =sinceDate;
                PaiesqueDbManager db = (PaiesqueDbManager) holder.dbManager;
                DailyMetricWriter writer = new DailyMetricWriter((ProcessingState) listener, index, (HrvSample[]) samples, (int[]) counts);
                // The readiness check and the query run under the db monitor, so they are
                // serialized with other code that locks the same manager object.
                synchronized (db) {
                    if (!db.isReady()) {
                        AppLogger.warn("PaiesqueDBManager", "Database not ready for streaming primitive HRV readings");
                        // An unready database ends the call silently; the writer receives nothing
                        // and no exception reaches the caller.
                        return;
                    }
                    final String sql;
                    final String[] args;
                    // With index -1 no device filter applies, so samples from every device are
                    // merged into the same day groups.
                    if (index == -1) {
                        sql = "SELECT LOCAL_DATE, TIMESTAMP, HRV_VALUE, MINUTE_OF_DAY FROM hrv_samples " +
                                "WHERE LOCAL_DATE >= ? AND LOCAL_DATE < ? ORDER BY LOCAL_DATE, TIMESTAMP";
                        args = new String[]{String.valueOf(dateKey), PaiesqueDbManager.toDateKeyString(endDate)};
                    } else {
                        sql = "SELECT LOCAL_DATE, TIMESTAMP, HRV_VALUE, MINUTE_OF_DAY FROM hrv_samples " +
                                "WHERE DEVICE_ID = ? AND LOCAL_DATE >= ? AND LOCAL_DATE < ? ORDER BY LOCAL_DATE, TIMESTAMP";
                        args = new String[]{String.valueOf(index), String.valueOf(dateKey), PaiesqueDbManager.toDateKeyString(endDate)};
                    }
                    AppLogger.debug("PaiesqueDBManager", String.format("streamDailyHRVReadingsPrimitive: device=%d, sinceDate=%d", index, dateKey));
                    // try-with-resources closes the cursor on every exit, including the early
                    // return and an exception.
                    try (Cursor cursor = db.database.rawQuery(sql, args)) {
                        if (cursor == null) {
                            AppLogger.warn("PaiesqueDBManager", "Cursor is null for HRV primitive readings query");
                            return;
                        }
                        // Parallel buffers for the current day; position i in each list belongs to
                        // the same row.
                        ArrayList<Long> timestamps = new ArrayList<>();
                        ArrayList<Integer> values = new ArrayList<>();
                        ArrayList<Integer> minutes = new ArrayList<>();
                        long startTime = System.currentTimeMillis();
                        LocalDate currentDate = null;
                        int currentDateKeyVal = -1;
                        int dayCount = 0;
                        // Rows arrive ordered by date, so a day ends when the key changes; for
                        // keys A, A, B the third row flushes A's two samples and starts B, and B
                        // is flushed after the loop.
                        while (cursor.moveToNext()) {
                            int localDateKey = cursor.getInt(0);
                            if (localDateKey != currentDateKeyVal) {
                                if (currentDate != null && !timestamps.isEmpty()) {
                                    long[] ts = PaiesqueDbManager.toLongArray(timestamps);
                                    int[] vals = PaiesqueDbManager.toIntArray(values);
                                    int[] mins = PaiesqueDbManager.toIntArray(minutes);
                                    writer.processHrvDay(currentDate, new ContentHelper(ts, vals, mins, 1));
                                    dayCount++;
                                }
                                currentDate = PaiesqueDbManager.parseDate(localDateKey);
                                // A key that parseDate cannot turn into a date resets the tracked
                                // key to -1 and skips the row, so each later row with that key
                                // fails again and the whole day is dropped; the previous day was
                                // already flushed before this point.
                                if (currentDate == null) { currentDateKeyVal = -1; continue; }
                                // Buffers are cleared only after the previous day was converted
                                // and passed on, so the new day starts empty.
                                timestamps.clear(); values.clear(); minutes.clear();
                                currentDateKeyVal = localDateKey;
                            }
                            timestamps.add(cursor.getLong(1));
                            values.add(cursor.getInt(2));
                            minutes.add(cursor.getInt(3));
                        }
                        // The loop flushes only on a key change, so the last day needs this
                        // separate flush; an empty result set writes nothing.
                        if (currentDate != null && !timestamps.isEmpty()) {
                            long[] ts = PaiesqueDbManager.toLongArray(timestamps);
                            int[] vals = PaiesqueDbManager.toIntArray(values);
                            int[] mins = PaiesqueDbManager.toIntArray(minutes);
                            writer.processHrvDay(currentDate, new ContentHelper(ts, vals, mins, 1));
                            dayCount++;
                        }
                        long elapsed = System.currentTimeMillis() - startTime;
                        AppLogger.debug("PaiesqueDBManager", String.format("Streamed %d HRV days (primitive) in %dms", dayCount, elapsed));
                    } catch (Exception e) {
                        AppLogger.error("PaiesqueDBManager", "Error streaming primitive HRV readings for device " + index, e);
                        throw new RuntimeException("Failed to stream HRV data for device " + index + ": " + e.getMessage(), e);
                    }
                }
                return;
            }
            default: {
                DataManager holder = (DataManager) target;int dateKey =sinceDate;
                DeviceSyncSettings consumer = (DeviceSyncSettings) listener;
                PaiesqueDbManager db = (PaiesqueDbManager) holder.dbManager;
                // Only samples with HEART_RATE at or below this bound are read, so higher readings
                // never reach the writer's resting-rate processing.
                int upperBound = consumer.highMinutes;
                // The DeviceSyncSettings object is both the source of the bound and the writer's
                // consumer.
                DailyMetricWriter writer = new DailyMetricWriter(consumer, index, (HeartRateSample[]) samples, (int[]) counts);
                synchronized (db) {
                    if (!db.isReady()) {
                        AppLogger.warn("PaiesqueDBManager", "Database not ready for streaming RHR primitive heart rates");
                        return;
                    }
                    final String sql;
                    final String[] args;
                    if (index == -1) {
                        sql = "SELECT LOCAL_DATE, TIMESTAMP, HEART_RATE, MINUTE_OF_DAY FROM heart_rate_samples " +
                                "WHERE LOCAL_DATE >= ? AND LOCAL_DATE < ? AND HEART_RATE <= ? ORDER BY LOCAL_DATE, TIMESTAMP";
                        args = new String[]{String.valueOf(dateKey), PaiesqueDbManager.toDateKeyString(endDate), String.valueOf(upperBound)};
                    } else {
                        sql = "SELECT LOCAL_DATE, TIMESTAMP, HEART_RATE, MINUTE_OF_DAY FROM heart_rate_samples " +
                                "WHERE DEVICE_ID = ? AND LOCAL_DATE >= ? AND LOCAL_DATE < ? AND HEART_RATE <= ? ORDER BY LOCAL_DATE, TIMESTAMP";
                        args = new String[]{String.valueOf(index), String.valueOf(dateKey), PaiesqueDbManager.toDateKeyString(endDate), String.valueOf(upperBound)};
                    }
                    AppLogger.debug("PaiesqueDBManager", String.format("streamDailyHeartRatesForRHRPrimitive: device=%d, sinceDate=%d, upperBound=%d", index, dateKey, upperBound));
                    try (Cursor cursor = db.database.rawQuery(sql, args)) {
                        if (cursor == null) {
                            AppLogger.warn("PaiesqueDBManager", "Cursor is null for RHR primitive heart rates query");
                            return;
                        }
                        ArrayList<Long> timestamps = new ArrayList<>();
                        ArrayList<Integer> values = new ArrayList<>();
                        ArrayList<Integer> minutes = new ArrayList<>();
                        long startTime = System.currentTimeMillis();
                        LocalDate currentDate = null;
                        int currentDateKeyVal = -1;
                        int dayCount = 0;
                        while (cursor.moveToNext()) {
                            int localDateKey = cursor.getInt(0);
                            if (localDateKey != currentDateKeyVal) {
                                if (currentDate != null && !timestamps.isEmpty()) {
                                    long[] ts = PaiesqueDbManager.toLongArray(timestamps);
                                    int[] vals = PaiesqueDbManager.toIntArray(values);
                                    int[] mins = PaiesqueDbManager.toIntArray(minutes);
                                    // DispatchHolder takes values before timestamps, the reverse
                                    // of the ContentHelper order in the HRV branch.
                                    writer.processRhrDay(currentDate, new DispatchHolder(vals, ts, mins, 1));
                                    dayCount++;
                                }
                                currentDate = PaiesqueDbManager.parseDate(localDateKey);
                                if (currentDate == null) { currentDateKeyVal = -1; continue; }
                                timestamps.clear(); values.clear(); minutes.clear();
                                currentDateKeyVal = localDateKey;
                            }
                            timestamps.add(cursor.getLong(1));
                            values.add(cursor.getInt(2));
                            minutes.add(cursor.getInt(3));
                        }
                        // Same last-day flush as the HRV branch.
                        if (currentDate != null && !timestamps.isEmpty()) {
                            long[] ts = PaiesqueDbManager.toLongArray(timestamps);
                            int[] vals = PaiesqueDbManager.toIntArray(values);
                            int[] mins = PaiesqueDbManager.toIntArray(minutes);
                            writer.processRhrDay(currentDate, new DispatchHolder(vals, ts, mins, 1));
                            dayCount++;
                        }
                        long elapsed = System.currentTimeMillis() - startTime;
                        AppLogger.debug("PaiesqueDBManager", String.format("Streamed %d RHR days (primitive) in %dms", dayCount, elapsed));
                    } catch (Exception e) {
                        AppLogger.error("PaiesqueDBManager", "Error streaming primitive RHR daily heart rates for device " + index, e);
                        // Mirrors the HRV error path: log, then wrap in a RuntimeException.
                        throw new RuntimeException("Failed to stream RHR heart rate data for device " + index + ": " + e.getMessage(), e);
                    }
                }
                return;
            }
        }
    }

    /**
     * Share-flow callback; target, listener, samples and counts are cast to the activity, message
     * list, prompt and provider stored by the second constructor.
     */
    @Override
    public void showError(ChatMessage message, String error) {
        ShareIntoActivity activity = (ShareIntoActivity) target;
        ArrayList messages = (ArrayList)listener;String prompt = (String)samples;String provider = (String)counts;
        // A non-null message is appended to the shared list; with no message the error text is
        // shown as a short toast, since 0 is Toast.LENGTH_SHORT.
        if (message != null) {
            messages.add(message);
        } else {
            Toast.makeText(activity,error,0).show();
        }
        // Processing moves on to the next URI whether or not this one produced a message, with the
        // same list, prompt and provider carried forward.
        activity.processSharedUris(index + 1, messages, prompt, provider);
    }

    /**
     * Share-flow constructor; kind is fixed at 2 and index is the URI position that showError
     * advances by one.
     */
    public ReadingStreamTask(ShareIntoActivity target, ArrayList messages, int index, String prompt, String provider) {
 this.kind = 2;
 this.target = target;this.listener = messages;this.index = index;this.samples = prompt;this.counts = provider;}
}
