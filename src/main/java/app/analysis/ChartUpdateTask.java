/*
 * Applies a list of loaded samples to a LiveModeController on the UI thread, in one of three ways
 * chosen by kind. Kind 0 keeps only the current session's samples while recording and sends a tick
 * to the throttle's executor when a sample is newer than the last processed one. Kind 1 resets the
 * controller for the current session and submits its samples, or refreshes the live session when
 * the device id is a placeholder. Any other kind hands the list to updateSamples unchanged.
 */
package app.analysis;

import app.device.DeviceInfo2;

import java.util.ArrayList;
import java.util.Iterator;

public final class ChartUpdateTask implements Runnable {
   public final int kind;
   public final LiveModeController owner;
   public final ArrayList items;

   public ChartUpdateTask(LiveModeController owner, ArrayList items, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.items = items;
   }

	@Override
   public final void run() {
      switch (this.kind) {
         case 0:
            LiveModeController controller = this.owner;
            ArrayList items = this.items;
            // Outside recording mode the update is dropped entirely and controller.samples is left
            // as it was.
            if (!controller.recordingMode) {
               return;
            }

            DeviceInfo2 session = controller.sessionSource.currentDevice();
            if (session != null && !session.isPlaceholderId()) {
               // Only samples whose session id matches the device id are kept. A null device or a
               // placeholder id skips this, so samples are not replaced and no tick is sent.
               ArrayList sessionItems = LiveModeController.filterBySessionId(items, session.deviceId);
               controller.samples = sessionItems;
               LiveTickController throttle = controller.updateThrottle;
               if (!sessionItems.isEmpty()) {
                  Iterator iterator = sessionItems.iterator();

                  // Dispatch a tick only once a sample newer than the last processed one is found
                  while (true) {
                     if (!iterator.hasNext()) {
                        return;
                     }

                     if (((HeartRateSample)iterator.next()).timestamp > throttle.lastTimestamp) {
                        // The task gets its own copy, so later changes to the list stored in
                        // controller.samples do not reach the list the executor works on.
                        ArrayList copy = new ArrayList(sessionItems);
                        long timestamp = throttle.timestamp;
                        // Each dispatch takes a fresh number from the atomic counter and passes
                        // it, with the throttle's stored timestamp, to the LiveTickTask.
                        int generation = throttle.generation.incrementAndGet();
                        throttle.executor.execute(new LiveTickTask(throttle, copy, timestamp, generation));
                        return;
                     }
                  }
               }
            }
            break;
         case 1:
            LiveModeController target = this.owner;
            ArrayList loaded = this.items;
            DeviceInfo2 current = target.sessionSource.currentDevice();
            // A null device changes nothing; a placeholder id refreshes the live session instead
            // of filtering the loaded samples.
            if (current != null && current.isPlaceholderId()) {
               target.refreshLiveSession();
            } else if (current != null) {
               target.resetForSession(current);
               ArrayList filtered = LiveModeController.filterBySessionId(loaded, current.deviceId);
               target.samples = filtered;
               // An empty filtered list still replaces samples, but nothing is submitted to the
               // throttle.
               if (!filtered.isEmpty()) {
                  target.updateThrottle.submitSamples(filtered);
               }
            }
            break;
         default:
            // This path is used by ChartDataTask for remote tracks and passes the list without
            // filtering it by session.
            this.owner.updateSamples(this.items);
      }
   }
}
