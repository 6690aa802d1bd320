/*
 * Mutable location-tracking state that starts inactive, unpaused and clean, with minAccuracy -1,
 * time zero and NaN coordinates, so numeric comparisons against them stay false until set.
 */
package app.device;

public final class LocationState {
   public boolean active;
   public boolean paused;
   public boolean dirty;
   public int minAccuracy;
   public double lastLatitude;
   public double lastLongitude;
   public long lastTimeMillis;

   public LocationState() {
      this.active = false;
      this.paused = false;
      this.dirty = false;
      this.minAccuracy = -1;
      this.lastLatitude = Double.NaN;
      this.lastLongitude = Double.NaN;
      this.lastTimeMillis = 0L;
   }
}
