/*
 * Visitor that uploads, for each device entry, its encoded bytes as a status file named from the
 * device hash that the GroupTransfer computes for the display name. When uploadEnabled is set, the
 * device's share of extraSamples is first written through the owner's ByteBufferPool under the
 * session id.
 */
package app.device;

import java.io.IOException;
import java.util.ArrayList;

import app.health.GroupTransfer;
import app.health.Visitor;
import pool.ByteBufferPool;
import media.store.FileNames;

public final class SampleWriter implements Visitor {
   public final HeartRateExporter owner;
   public final ArrayList deviceSamples;
   public final boolean uploadEnabled;
   public final String sessionId;
   public final ArrayList extraSamples;

   public SampleWriter(HeartRateExporter owner, ArrayList deviceSamples, boolean uploadEnabled, String sessionId, ArrayList extraSamples) {
      this.owner = owner;
      this.deviceSamples = deviceSamples;
      this.uploadEnabled = uploadEnabled;
      this.sessionId = sessionId;
      this.extraSamples = extraSamples;
   }

   @Override
   public final void visit(GroupTransfer client) throws IOException {
      // Each entry holds the device and its encoded sample bytes.
      for(Object[] entry : (ArrayList<Object[]>)this.deviceSamples) {
         DeviceInfo2 device = (DeviceInfo2)entry[0];
         String deviceHash = client.deviceHash(device.getDisplayName());
         if(this.uploadEnabled) {
            ByteBufferPool pool = this.owner.cache;
            ArrayList filtered = HeartRateExporter.filterByDevice(this.extraSamples, device);
            // Samples go before the status file for each device; an IOException stops the loop and
            // leaves later devices unsent.
            pool.writeDeviceSamples(client, deviceHash, this.sessionId, filtered, device, true);
         }

         client.uploadEncrypted(FileNames.statusFileName(deviceHash), (byte[])entry[1]);
      }
   }
}
