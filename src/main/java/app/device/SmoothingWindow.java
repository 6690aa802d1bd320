/*
 * Holds fixed smoothing settings (a direction flag, a window length in milliseconds and a
 * threshold) alongside mutable state: a list of long[] entries, the last value and an initialized
 * flag.
 */
package app.device;

import java.util.LinkedList;

public final class SmoothingWindow {
   public final boolean ascending;
   public final long windowMillis;
   public final double threshold;
   public final LinkedList<long[]> window;
   public double lastValue;
   public boolean initialized;

   public SmoothingWindow(boolean ascending, long windowMillis, double threshold) {
      super();
      window = new LinkedList<>();
      lastValue = -1.0;
      initialized = true;
      this.ascending = ascending;
      this.windowMillis = windowMillis;
      this.threshold = threshold;
   }

   /**
    * Synchronized; returns the state to exactly what the constructor sets.
    */
   public final synchronized void reset() {
      window.clear();
      initialized = true;
      lastValue = -1.0;
   }
}
