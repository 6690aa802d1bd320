/*
 * Immutable heart-rate reading holding beats per minute and an epoch-millisecond timestamp; two
 * readings are equal when both fields match. The constructor takes the rate first, the reverse of
 * the field order. hashCode is Long.hashCode(timestamp) * 31 + rate, so timestamp 1000 and rate 72
 * give 31072.
 */
package app.health.lambda;

public final class HeartRateSample {
   public final long timestamp;
   public final int heartRate;

   public HeartRateSample(int heartRate, long timestamp) {
      this.timestamp = timestamp;
      this.heartRate = heartRate;
   }

   public final int getHeartRate() {
      return this.heartRate;
   }

   public final long getTimestamp() {
      return this.timestamp;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof HeartRateSample)) {
         return false;
      } else {
         HeartRateSample sample = (HeartRateSample) other;
         if (this.timestamp != sample.timestamp) {
            return false;
         } else {
            return this.heartRate == sample.heartRate;
         }
      }
   }

   @Override
   public final int hashCode() {
      return Long.hashCode(this.timestamp) * 31 + Integer.hashCode(this.heartRate);
   }

   @Override
   public final String toString() {
      return "HeartRateSample(timestamp=" + this.timestamp + ", heartRate=" + this.heartRate + ')';
   }
}
