/*
 * Immutable description of a device behind Health Connect records, holding its source package,
 * manufacturer, model and a numeric type, and compared field by field.
 */
package app.health.lambda;

import kotlin.jvm.internal.Intrinsics;

public final class HealthConnectDevice {
   public final String packageName;
   public final String manufacturer;
   public final String model;
   public final int type;

   public HealthConnectDevice(String packageName, String manufacturer, String model, int type) {
      this.packageName = packageName;
      this.manufacturer = manufacturer;
      this.model = model;
      this.type = type;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof HealthConnectDevice)) {
         return false;
      } else {
         HealthConnectDevice device = (HealthConnectDevice) other;
         // Intrinsics.areEqual lets equals compare null fields without throwing.
         if (!Intrinsics.areEqual(this.packageName, device.packageName)) {
            return false;
         } else if (!Intrinsics.areEqual(this.manufacturer, device.manufacturer)) {
            return false;
         } else if (!Intrinsics.areEqual(this.model, device.model)) {
            return false;
         } else {
            return this.type == device.type;
         }
      }
   }

   /**
    * Combines the fields with multiplier 31, so string hashes of 1, 1 and 1 with type 2 give ((31
    * + 1) * 31 + 1) * 31 + 2 = 30785. It calls hashCode on each string directly, so an instance
    * used as a hash key needs all three strings non-null.
    */
   @Override
   public final int hashCode() {
      return ((this.packageName.hashCode() * 31 + this.manufacturer.hashCode()) * 31 + this.model.hashCode()) * 31
         + Integer.hashCode(this.type);
   }

   @Override
   public final String toString() {
      return "HealthConnectDevice(packageName="
         + this.packageName
         + ", manufacturer="
         + this.manufacturer
         + ", model="
         + this.model
         + ", type="
         + this.type
         + ')';
   }
}
