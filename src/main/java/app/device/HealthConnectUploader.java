/*
 * Collects heart-rate and HRV samples per device display name and writes them to Health Connect
 * through HealthSharingHelper. Producers add lists to pendingHr and pendingHrv. flushPending
 * snapshots and clears each map under its lock, matches each name against the devices map and
 * refreshes the device through refreshDevice. It then derives a model name with stripSubstring
 * before submitting. Names with no known device are put back for a later flush. A second
 * constructor fills the same fields from an asset manager, executor, callback, name and file,
 * which openAssetStream and postTask use.
 */
package app.device;

import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import app.chart.DeferredUiTask;
import app.csvimport.CollectionFactory;
import app.health.HealthSharingHelper;
import app.log.AppLogger;
import org.cydarel.paiesque.recording.RecordingService;

public final class HealthConnectUploader {

   /**
    * With the service constructor, both maps key sample lists by device display name and double as
    * their own locks in flushPending.
    */
   public final Serializable pendingHr;
   public final Serializable pendingHrv;
   public Object compatFlag;
   public final Object handler;
   public final Object owner;
   /**
    * Expected to be a ConcurrentHashMap of DeviceInfo2 values; while it is null, flushPending
    * re-queues every non-empty batch.
    */
   public Serializable devices;
   /**
    * Cast to RecordingRepository by refreshDevice; while it is null, devices are submitted with
    * the data they already carry.
    */
   public Object dbHelper;
   public boolean running;

   /**
    * Leaves devices and dbHelper null, so they must be assigned before flushPending can match and
    * refresh devices.
    */
   public HealthConnectUploader(RecordingService service) {
      super();
      this.handler = new Handler(Looper.getMainLooper());
      this.pendingHr = new HashMap();
      this.pendingHrv = new HashMap();
      this.running = false;
      this.owner = service;
   }

   // Removes every case-insensitive occurrence of part from text; keeps text if nothing would remain.
   public static String stripSubstring(String text, String part) {
      if(part != null && !part.isEmpty()) {
         String lowerPart = part.toLowerCase();
         // Searches a lower-cased copy so case differences still match; the found positions are
         // used to cut the original-case result.
         int index = text.toLowerCase().indexOf(lowerPart);
         String result = text;
         while(index != -1) {
            // Example: text "Acme Strap" with part "acme" gives index 0, the cut leaves " Strap",
            // no further match is found, and the trimmed result is "Strap".
            result = result.substring(0, index) + result.substring(part.length() + index);
            index = result.toLowerCase().indexOf(lowerPart);
         }

         String trimmed = result.trim();
         // If part made up the whole text, as with "Acme" and "acme", the original text is
         // returned instead of an empty string.
         if(trimmed.isEmpty()) {
            return text;
         }

         return trimmed;
      }

      return text;
   }

   public void flushPending() {
      HashMap hrBatches;
      // Copy then clear under the lock, so producers can keep adding while uploads run outside it.
      synchronized((HashMap)this.pendingHr) {
         hrBatches = new HashMap((HashMap)this.pendingHr);
         ((HashMap)this.pendingHr).clear();
      }

      for(Object item : hrBatches.entrySet()) {
         Map.Entry entry = (Map.Entry)item;
         String name = (String)entry.getKey();
         List samples = (List)entry.getValue();
         // Empty lists are dropped: the map was already cleared, so they are not re-queued.
         if(samples.isEmpty()) {
            continue;
         }

         ConcurrentHashMap knownDevices = (ConcurrentHashMap)this.devices;
         DeviceInfo2 device = null;
         if(knownDevices != null) {
            for(Object value : knownDevices.values()) {
               DeviceInfo2 candidate = (DeviceInfo2)value;
               if(candidate.getDisplayName() != null && candidate.getDisplayName().equals(name)) {
                  device = candidate;
                  break;
               }
            }
         }

         // Appends rather than replaces, so samples added under the same name since the snapshot
         // are kept; all of them are retried on the next flush.
         if(device == null) {
            synchronized((HashMap)this.pendingHr) {
               ((List)((HashMap)this.pendingHr).computeIfAbsent(name, new CollectionFactory(6))).addAll(samples);
            }
            AppLogger.warn("HealthConnectUploader", "Device info not found for " + name + ", re\u2011queuing HR batch");
            continue;
         }

         DeviceInfo2 refreshed = this.refreshDevice(device);
         if(refreshed != null) {
            device = refreshed;
         }

         // A null manufacturer becomes empty, which makes stripSubstring return the display name
         // unchanged as the model.
         String manufacturer = device.manufacturer != null ? device.manufacturer : "";
         String displayName = device.getDisplayName();
         String model = HealthConnectUploader.stripSubstring(displayName, manufacturer);
         // A failed write is logged and the batch is not re-queued, so those samples are not
         // retried.
         try {
            HealthSharingHelper.submitSamples((RecordingService)this.owner, displayName, manufacturer, model, samples);
            AppLogger.info("HealthConnectUploader", "Health Connect: wrote " + samples.size() + " HR samples for " + displayName);
         }
         catch(Exception e) {
            AppLogger.error("HealthConnectUploader", "Health Connect write failed (HR) for " + displayName, e);
         }
      }

      // HRV batches go through the same snapshot, match, refresh and re-queue steps, but are
      // submitted with submitSamplesWithName.
      HashMap hrvBatches;
      synchronized((HashMap)this.pendingHrv) {
         hrvBatches = new HashMap((HashMap)this.pendingHrv);
         ((HashMap)this.pendingHrv).clear();
      }

      for(Object item : hrvBatches.entrySet()) {
         Map.Entry entry = (Map.Entry)item;
         String name = (String)entry.getKey();
         List samples = (List)entry.getValue();
         if(samples.isEmpty()) {
            continue;
         }

         ConcurrentHashMap knownDevices = (ConcurrentHashMap)this.devices;
         DeviceInfo2 device = null;
         if(knownDevices != null) {
            for(Object value : knownDevices.values()) {
               DeviceInfo2 candidate = (DeviceInfo2)value;
               if(candidate.getDisplayName() != null && candidate.getDisplayName().equals(name)) {
                  device = candidate;
                  break;
               }
            }
         }

         if(device == null) {
            synchronized((HashMap)this.pendingHrv) {
               ((List)((HashMap)this.pendingHrv).computeIfAbsent(name, new CollectionFactory(7))).addAll(samples);
            }
            AppLogger.warn("HealthConnectUploader", "Device info not found for " + name + ", re\u2011queuing HRV batch");
            continue;
         }

         DeviceInfo2 refreshed = this.refreshDevice(device);
         if(refreshed != null) {
            device = refreshed;
         }

         String manufacturer = device.manufacturer != null ? device.manufacturer : "";
         String displayName = device.getDisplayName();
         String model = HealthConnectUploader.stripSubstring(displayName, manufacturer);
         try {
            HealthSharingHelper.submitSamplesWithName((RecordingService)this.owner, displayName, manufacturer, model, samples);
            AppLogger.info("HealthConnectUploader", "Health Connect: wrote " + samples.size() + " HRV samples for " + displayName);
         }
         catch(Exception e) {
            AppLogger.error("HealthConnectUploader", "Health Connect write failed (HRV) for " + displayName, e);
         }
      }
   }

   /**
    * Reloads the name fields from the devices table by deviceId. Returns null without a
    * repository, and returns the given device when no row matches or the query throws.
    */
   public DeviceInfo2 refreshDevice(DeviceInfo2 device) {
      RecordingRepository repository = (RecordingRepository)this.dbHelper;
      if(repository == null) {
         return null;
      }

      SQLiteDatabase database = repository.getDatabase();
      try(Cursor cursor = database.rawQuery("SELECT advertising_name, canonical_name, manufacturer, model FROM devices WHERE device_id = ?", new String[]{String.valueOf(device.deviceId)})) {
         if(cursor.moveToFirst()) {
            DeviceInfo2 refreshed = new DeviceInfo2();
            refreshed.deviceId = device.deviceId;
            // Columns map advertising_name to name and canonical_name to alias; deviceId and
            // bleAddress come from the given device.
            refreshed.name = cursor.getString(0);
            refreshed.alias = cursor.getString(1);
            refreshed.manufacturer = cursor.getString(2);
            refreshed.model = cursor.getString(3);
            refreshed.bleAddress = device.bleAddress;
            return refreshed;
         }

         return device;
      }
      catch(Exception e) {
         AppLogger.error("HealthConnectUploader", "Error refreshing device info", e);
         return device;
      }
   }

   /**
    * Returns null when the asset cannot be opened as a file descriptor. A message mentioning
    * compression also calls the callback stored in handler, so this expects an instance from the
    * asset constructor.
    */
   public FileInputStream openAssetStream(AssetManager assets, String path) throws IOException {
      try {
         return assets.openFd(path).createInputStream();
      }
      catch(FileNotFoundException e) {
         String message = e.getMessage();
         if(message != null && message.contains("compressed")) {
            ((u3.c_2)this.handler).o();
         }

         return null;
      }
   }

   /**
    * Queues a DeferredUiTask carrying this uploader, the code and the data on the executor held in
    * owner.
    */
   public void postTask(int code, Serializable data) {
      ((Executor)this.owner).execute(new DeferredUiTask(this, code, data, 9));
   }

   public HealthConnectUploader(AssetManager assets, Executor executor, u3.c_2 callback, String name, File file) {
      super();
      this.running = false;
      this.owner = executor;
      this.handler = callback;
      this.pendingHrv = name;
      this.pendingHr = file;
      // compatFlag gets u3.d.d only at SDK level 34 exactly; above and below that it stays null.
      int sdk = Build.VERSION.SDK_INT;
      if(sdk > 34) {
         this.compatFlag = null;
      }
      else {
         this.compatFlag = sdk == 34 ? u3.d.d : null;
      }
   }

}
