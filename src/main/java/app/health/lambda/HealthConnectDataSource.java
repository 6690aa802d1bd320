/*
 * Reads heart-rate and HRV records from Health Connect and regroups them into per-device sample
 * batches. Each blocking read or permission method starts a coroutine on the IO dispatcher and
 * waits on its future with a fixed timeout. Timeouts and failed results become an empty list or a
 * fallback status. The static helpers work on the record lists those reads return: extractDevices
 * builds a device map keyed "manufacturer|model", and the two prepare methods keep only records
 * whose key is in that map, collapsing samples that share a millisecond timestamp.
 */
package app.health.lambda;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.future.FutureKt;
import android.content.ContextWrapper;
import app.log.AppLogger;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.Device;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.HeartRateVariabilityRmssdRecord;
import android.health.connect.datatypes.Metadata;
import chart.BackgroundTask;
import app.math.HealthUtils;

import android.content.Context;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.cydarel.paiesque.MainActivity;

public final class HealthConnectDataSource implements androidx.emoji2.text.h_2 {
   /**
    * Every constructor stores the application context rather than its argument, so this object
    * holds no reference to the Activity or wrapper it was built from; every read and permission
    * call passes this context on.
    */
   public final Context appContext;

   public HealthConnectDataSource(MainActivity activity) {
      appContext = activity.getApplicationContext();
   }

   public HealthConnectDataSource(ContextWrapper host) {
      appContext = host.getApplicationContext();
   }

   public HealthConnectDataSource(Context context, int variant) {
      switch (variant) {
         case 2:
            appContext = context.getApplicationContext();
            return;
         default:
            appContext = context.getApplicationContext();
            return;
      }
   }

   /**
    * Builds one HealthConnectDevice per distinct key. The first record with a key supplies the
    * package name and type, and later records with that key are ignored. Keys stay in order of
    * first appearance, and a record without a Device passes null to normalizeWhitespace and gets
    * type 0. For example, two records from manufacturer "A" with model "B1" and one with model
    * "B2" give two entries, "A|B1" and "A|B2".
    */
   public static LinkedHashMap extractDevices(List hrvRecords) {
      LinkedHashMap devices = new LinkedHashMap<>();

      for (Object element : hrvRecords) {
         HeartRateVariabilityRmssdRecord record = (HeartRateVariabilityRmssdRecord) element;
         Metadata metadata = record.getMetadata();
         DataOrigin origin = metadata.getDataOrigin();
         Device deviceInfo = metadata.getDevice();
         String manufacturer = HealthUtils.normalizeWhitespace(deviceInfo != null ? deviceInfo.getManufacturer() : null);
         String model = HealthUtils.normalizeWhitespace(deviceInfo != null ? deviceInfo.getModel() : null);
         int deviceType = deviceInfo != null ? deviceInfo.getType() : 0;
         // The prepare methods build their keys the same way, because their containsKey checks
         // only match identical strings.
         String key = manufacturer + '|' + model;
         if (!devices.containsKey(key)) {
            devices.put(key, new HealthConnectDevice(origin.getPackageName(), manufacturer, model, deviceType));
            AppLogger.debug("HealthConnectHelper", "Found HRV device: " + model + " (" + manufacturer + ')');
         }
      }

      AppLogger.info("HealthConnectHelper", "Extracted " + devices.size() + " unique devices from " + hrvRecords.size() + " HRV records");
      return devices;
   }

   /**
    * Delegates entirely to HealthUtils.extractUniqueDevices, with no filtering or logging of its
    * own.
    */
   public static LinkedHashMap mapDevices(List hrvRecords) {
      return HealthUtils.extractUniqueDevices(hrvRecords);
   }

   /**
    * Groups heart-rate samples by device key and keeps only records whose key is already in
    * deviceMap; only the map's keys are consulted. Each device's list follows the order in which
    * its timestamps were first seen, not sorted time order.
    */
   public static LinkedHashMap prepareHeartRateBatches(List heartRateRecords, LinkedHashMap deviceMap) {
      LinkedHashMap allDeviceSamples = new LinkedHashMap<>();

      for (Object element : heartRateRecords) {
         HeartRateRecord record = (HeartRateRecord) element;
         // A record without samples is skipped before any device entry is created. A record whose
         // samples are all out of range still creates the entry, which ends up as an empty list.
         if (!record.getSamples().isEmpty()) {
            Device deviceInfo = record.getMetadata().getDevice();
            String manufacturer = HealthUtils.normalizeWhitespace(deviceInfo != null ? deviceInfo.getManufacturer() : null);
            String model = HealthUtils.normalizeWhitespace(deviceInfo != null ? deviceInfo.getModel() : null);
            String key = manufacturer + '|' + model;
            if (deviceMap.containsKey(key)) {
               // Map of timestamp -> sample to guarantee unique timestamps per device
               Object timestampDedup = allDeviceSamples.get(key);
               if (timestampDedup == null) {
                  timestampDedup = new LinkedHashMap<>();
                  allDeviceSamples.put(key, timestampDedup);
               }
               Map timestampMap = (Map) timestampDedup;

               List samples = record.getSamples();
               Iterator sampleIterator = samples.iterator();

               while(sampleIterator.hasNext()) {
                  HeartRateRecord.HeartRateSample sample = (HeartRateRecord.HeartRateSample) sampleIterator.next();
                  int heartRate = (int) sample.getBeatsPerMinute();
                  // Only rates from 30 to 250 inclusive are kept: 30 passes, while 29 and 251 are
                  // dropped.
                  if (30 <= heartRate) {
                     if (heartRate < 251) {
                        // A replaced entry keeps its original position in the LinkedHashMap. For
                        // example, 72 bpm and then 75 bpm at 1000 ms leave a single
                        // HeartRateSample(75, 1000) in the slot the 72 held.
                        long timestampValue = sample.getTime().toEpochMilli();
                        // If multiple samples have same timestamp, last one wins
                        timestampMap.put(timestampValue, new HeartRateSample(heartRate, timestampValue));
                     }
                  }
               }
            }
         }
      }

      // mapCapacity sizes the map for the known device count, so filling it does not trigger a
      // resize.
      LinkedHashMap result = new LinkedHashMap<>(MapsKt.mapCapacity(allDeviceSamples.size()));

      for (Object element : allDeviceSamples.entrySet()) {
         // Convert timestamp map to list per device
         Map.Entry entry = (Map.Entry) element;
         Map timestampMap = (Map) entry.getValue();
         List samples = CollectionsKt.toList(timestampMap.values());
         result.put(entry.getKey(), samples);
      }

      Iterator iterator = result.values().iterator();

      int totalSamples = 0;
      while (iterator.hasNext()) {
         Object element = iterator.next();
         totalSamples += ((List) element).size();
      }

      AppLogger.info(
         "HealthConnectHelper",
         "Prepared " + result.size() + " device batches with " + totalSamples + " unique timestamp samples");
      return result;
   }

   /**
    * Uses the same grouping as prepareHeartRateBatches, but each HRV record contributes exactly
    * one sample from its own time and value. There is no range filter and no empty-record skip, so
    * every device entry holds at least one sample.
    */
   public static LinkedHashMap prepareHrvBatches(List hrvRecords, LinkedHashMap deviceMap) {
      LinkedHashMap allDeviceSamples = new LinkedHashMap<>();

      for (Object element : hrvRecords) {
         HeartRateVariabilityRmssdRecord record = (HeartRateVariabilityRmssdRecord) element;
         Device deviceInfo = record.getMetadata().getDevice();
         String manufacturer = HealthUtils.normalizeWhitespace(deviceInfo != null ? deviceInfo.getManufacturer() : null);
         String model = HealthUtils.normalizeWhitespace(deviceInfo != null ? deviceInfo.getModel() : null);
         String key = manufacturer + '|' + model;
         if (deviceMap.containsKey(key)) {
            // Map of timestamp -> sample to guarantee unique timestamps per device
            Object timestampDedup = allDeviceSamples.get(key);
            if (timestampDedup == null) {
               timestampDedup = new LinkedHashMap<>();
               allDeviceSamples.put(key, timestampDedup);
            }
            Map timestampMap = (Map) timestampDedup;

            // If multiple samples have same timestamp, last one wins
            long timestampValue = record.getTime().toEpochMilli();
            // The cast truncates toward zero, so 42.9 ms becomes 42.
            int hrvValue = (int) record.getHeartRateVariabilityMillis();
            timestampMap.put(timestampValue, new HrvSample(hrvValue, timestampValue));
         }
      }

      LinkedHashMap result = new LinkedHashMap<>(MapsKt.mapCapacity(allDeviceSamples.size()));

      for (Object element : allDeviceSamples.entrySet()) {
         // Convert timestamp map to list per device
         Map.Entry entry = (Map.Entry) element;
         Map timestampMap = (Map) entry.getValue();
         List samples = CollectionsKt.toList(timestampMap.values());
         result.put(entry.getKey(), samples);
      }

      Iterator iterator = result.values().iterator();

      int totalSamples = 0;
      while (iterator.hasNext()) {
         Object element = iterator.next();
         totalSamples += ((List) element).size();
      }

      AppLogger.info(
         "HealthConnectHelper", "Prepared " + result.size() + " device batches with " + totalSamples + " unique HRV samples");
      return result;
   }

   /**
    * Runs the task on a pool with no core threads and at most one thread, built by the given
    * factory. Its idle thread exits after 15 seconds, and queued work waits in an unbounded deque.
    * The BackgroundTask receives this source, the callback and the executor itself.
    */
   @Override
   public void a(HealthUtils initCallback) {
      androidx.emoji2.text.a_2 threadFactory = new androidx.emoji2.text.a_2("EmojiCompatInitializer");
      ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingDeque(), threadFactory);
      executor.allowCoreThreadTimeOut(true);
      executor.execute(new BackgroundTask(this, initCallback, executor, 1));
   }

   /**
    * Blocks the caller for up to 5 seconds while PermissionStatusSuspend runs. Any failure,
    * including a timeout, yields NOT_GRANTED; a timed-out get only stops the wait and does not
    * cancel the coroutine.
    */
   public HealthPermissionStatus checkPermissionStatus() {
      try {
         Context context = this.appContext;
         return (HealthPermissionStatus) FutureKt.future(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PermissionStatusSuspend(context, null))
            .get(5L, TimeUnit.SECONDS);
      } catch (Exception e) {
         AppLogger.error("HealthConnectPermissionHelper", "Error checking permission status", e);
         return HealthPermissionStatus.NOT_GRANTED;
      }
   }

   /**
    * Runs the same coroutine but waits up to 10 seconds and returns NOT_AVAILABLE on failure, so
    * the two methods can report different statuses for the same device state.
    */
   public HealthPermissionStatus fetchPermissionStatus() {
      try {
         Context context = this.appContext;
         return (HealthPermissionStatus) FutureKt.future(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PermissionStatusSuspend(context, null))
            .get(10L, TimeUnit.SECONDS);
      } catch (Exception e) {
         AppLogger.error("HealthConnectDataSource", "Error getting permission status", e);
         return HealthPermissionStatus.NOT_AVAILABLE;
      }
   }

   public boolean isHealthConnectAvailable() {
      return HealthUtils.isHealthConnectAvailable(this.appContext);
   }

   /**
    * Passing days 0 reads 3650 days when history permission is granted and 30 days otherwise. Only
    * the three caught exceptions yield the immutable Collections.EMPTY_LIST; any other exception
    * from get propagates.
    */
   public List readHeartRateRecords() {
      try {
         Context context = this.appContext;
         return (List) FutureKt.future(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new HeartRateRecordsReader(context, 0, null))
            .get(30L, TimeUnit.SECONDS);
      } catch (ExecutionException | InterruptedException | TimeoutException e) {
         AppLogger.debug("HealthConnectDataSource", "Error reading heart rate records: " + e.getMessage());
         return Collections.EMPTY_LIST;
      }
   }

   /**
    * Waits up to 30 seconds on the future from HealthUtils.deleteAllRecordsAsync and returns its
    * value as a list, or the immutable empty list on the caught exceptions.
    */
   public List readHrvRecords() {
      try {
         return (List) HealthUtils.deleteAllRecordsAsync(this.appContext).get(30L, TimeUnit.SECONDS);
      } catch (ExecutionException | InterruptedException | TimeoutException e) {
         AppLogger.debug("HealthConnectDataSource", "Error reading HRV records: " + e.getMessage());
         return Collections.EMPTY_LIST;
      }
   }

   /**
    * lastTimestamp goes straight to HealthUtils.deleteRecordsBeforeAsync, which sets its meaning
    * and unit; the wait and fallback match the other reads.
    */
   public List readHeartRateRecordsSince(long lastTimestamp) {
      try {
         return (List) HealthUtils.deleteRecordsBeforeAsync(this.appContext, lastTimestamp).get(30L, TimeUnit.SECONDS);
      } catch (ExecutionException | InterruptedException | TimeoutException e) {
         AppLogger.debug(
            "HealthConnectDataSource", "Error reading heart rate records since " + lastTimestamp + ": " + e.getMessage());
         return Collections.EMPTY_LIST;
      }
   }

   /**
    * Same wait and fallback as above, using HealthUtils.readRecordsSinceAsync.
    */
   public List readHrvRecordsSince(long lastTimestamp) {
      try {
         return (List) HealthUtils.readRecordsSinceAsync(this.appContext, lastTimestamp).get(30L, TimeUnit.SECONDS);
      } catch (ExecutionException | InterruptedException | TimeoutException e) {
         AppLogger.debug("HealthConnectDataSource", "Error reading HRV records since " + lastTimestamp + ": " + e.getMessage());
         return Collections.EMPTY_LIST;
      }
   }
}
