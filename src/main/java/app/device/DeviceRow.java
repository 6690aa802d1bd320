/*
 * Immutable holder pairing a row id with a device's name and type strings.
 */
package app.device;

public final class DeviceRow {
   public final long rowId;
   public final String name;
   public final String type;

   public DeviceRow(long rowId, String name, String type) {
      this.rowId = rowId;
      this.name = name;
      this.type = type;
   }
}
