/*
 * Immutable HRV reading holding a whole-millisecond value and an epoch-millisecond timestamp; two
 * readings are equal when both fields match. The constructor takes the value first. hashCode is
 * Long.hashCode(timestamp) * 31 + value, so timestamp 1000 and value 42 give 31042.
 */
package app.health.lambda;

public final class HrvSample {
   public final long timestamp;
   public final int hrvValue;

   public HrvSample(int hrvValue, long timestamp) {
      this.timestamp = timestamp;
      this.hrvValue = hrvValue;
   }

   public final int getHrvValue() {
      return this.hrvValue;
   }

   public final long getTimestamp() {
      return this.timestamp;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof HrvSample)) {
         return false;
      } else {
         HrvSample sample = (HrvSample) other;
         if (this.timestamp != sample.timestamp) {
            return false;
         } else {
            return this.hrvValue == sample.hrvValue;
         }
      }
   }

   @Override
   public final int hashCode() {
      return Long.hashCode(this.timestamp) * 31 + Integer.hashCode(this.hrvValue);
   }

   @Override
   public final String toString() {
      return "HrvSample(timestamp=" + this.timestamp + ", hrvValue=" + this.hrvValue + ')';
   }
}
