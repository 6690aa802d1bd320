/*
 * Mutable sync state that starts inactive and unpaused, with attempts at -1 and the last sync time
 * at zero.
 */
package app.device;

public final class SyncState {
   public boolean active;
   public boolean paused;
   public int attempts;
   public long lastSyncMillis;

   public SyncState() {
      this.active = false;
      this.paused = false;
      this.attempts = -1;
      this.lastSyncMillis = 0L;
   }
}
