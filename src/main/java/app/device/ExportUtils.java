/*
 * Static helpers for exporting heart rate samples and for building share identifiers and links.
 * Each user, group, device and solo identifier is a truncated lowercase hex SHA-256 digest of a
 * fixed prefix plus the inputs, so the same inputs give the same id on every run. The URL builders
 * percent-encode these ids into the query of an index.html page under a base URL. writeCsv and
 * writeGpx stream a sample list to an OutputStream, using escapeCsv and escapeXml for text fields.
 * The pinFor, userIdFor and deviceIdFor family forwards to the core helpers with its arguments
 * rearranged.
 */
package app.device;

import app.analysis.HeartRateSample;
import app.log.AppLogger;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public abstract class ExportUtils {
    /**
     * Index i names the feature reported by bit i of the feature mask, so the array order must
     * follow the bit positions.
     */
    public static final String[] FEATURE_NAMES = {
        "measurement status",
        "device and sensor status",
        "spot-check storage",
        "spot-check timestamp",
        "SpO2PR-Fast",
        "SpO2PR-Slow",
        "pulse amplitude index",
        "multiple bonds"
    };

    /**
     * Tests bits 0 to 7 and joins the names of the set bits in bit order. For example, 0x05 gives
     * "measurement status, spot-check storage". Higher bits are ignored, and a mask of 0 gives the
     * fallback text.
     */
    public static String describeFeatures(int features) {
        List<String> enabled = new ArrayList();
        for (int i = 0; i < FEATURE_NAMES.length; i++)
            if ((features & 1 << i) != 0)
                enabled.add(FEATURE_NAMES[i]);
        return enabled.isEmpty() ? "No optional features" : String.join(", ", enabled);
    }

    // Stable device ID derived from a SHA-256 hash
    public static String deviceId(String manufacturer, String model, String serial) {
        // A null serial is hashed as empty. A null manufacturer or model is concatenated as the
        // text "null".
        if (serial == null) serial = "";
        String input = "paiesque-public-v1:device:" + manufacturer + ":" + model + ":" + serial;
        // Eight hex digits keep 32 bits of the digest.
        return sha256Hex(input).substring(0, 8);  // 8‑character ID
    }

    // Escape special XML characters
    public static String escapeXml(String input) {
        if (input == null) return "";
        // "&" must be replaced first. Otherwise the entities added by the later replacements would
        // be escaped again, turning "<" into "&amp;lt;".
        return input
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;");
    }

    public static String buildShareUrl(String baseUrl, String encodedUserId, String encodedGroupId, String encodedDeviceId, String encodedDataKey) {
    // A null or blank base gives null instead of a link, so callers must handle a null result.
    if (baseUrl == null || baseUrl.trim().isEmpty()) return null;
    String base = baseUrl.trim();
    if (!base.endsWith("/")) base += "/";
    // 96 is only a starting capacity, and the builder grows if the query is longer.
    StringBuilder sb = new StringBuilder(base.length() + 96);
    sb.append(base);
    sb.append("index.html?u=");
    // A null part still emits its parameter with an empty value, as in "&g=" with nothing after
    // it.
    sb.append(encodedUserId != null ? URLEncoder.encode(encodedUserId, StandardCharsets.UTF_8) : "");
    sb.append("&g=");
    sb.append(encodedGroupId != null ? URLEncoder.encode(encodedGroupId, StandardCharsets.UTF_8) : "");
    // The dev parameter is left out only when the data key is exactly "live". Any other key,
    // including null, adds it.
    if (!"live".equals(encodedDataKey)) {
        sb.append("&dev=");
        sb.append(encodedDeviceId != null ? URLEncoder.encode(encodedDeviceId, StandardCharsets.UTF_8) : "");
    }
    sb.append("&d=");
    sb.append(encodedDataKey != null ? URLEncoder.encode(encodedDataKey, StandardCharsets.UTF_8) : "");
    return sb.toString();
}

public static String buildSoloUrl(String baseUrl, String soloHash) {
    // baseUrl must be non-null here, because trim is called on it without the null check that
    // buildShareUrl has.
    if (baseUrl.trim().isEmpty()) return null;
    String base = baseUrl.trim();
    if (!base.endsWith("/")) base += "/";
    return base + "index.html?solo=" + java.net.URLEncoder.encode(soloHash, StandardCharsets.UTF_8);
}

/**
 * Generates a stable group identifier (12 hex characters) by hashing the group name
 * with SHA‑256. A null group name is hashed as an empty name.
 *
 * @param groupName The name of the group (may be null or empty).
 * @return 12‑character hexadecimal identifier.
 */
public static String groupId(String groupName) {
    if (groupName == null) groupName = "";
    // The name is trimmed before hashing, so " Team " and "Team" give the same id, while
    // differences in letter case still give different ids.
    String input = "paiesque-public-v1:group:" + groupName.trim();
    return sha256Hex(input).substring(0, 12);
}

/**
 * Generates a stable solo mode hash (32 hex characters) from a user UUID.
 * The constant prefix "paiesque-solo-v1:" is included in the hashed input.
 *
 * @param userUuid The user's UUID (may be null or empty).
 * @return 32-character hexadecimal identifier, or null if userUuid is null/empty.
 */
public static String soloHash(String userUuid) {
    if (userUuid == null || userUuid.isEmpty()) return null;
    // The digest and hex encoding below match sha256Hex, so the result equals sha256Hex of this
    // string cut to 32 characters.
    String resalted = "paiesque-solo-v1:" + userUuid;
    String hash;
    try {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] b = md.digest(resalted.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // Masking maps each byte to 0..255, and the zero pad writes 0x0A as "0a" rather than
            // "a", which keeps the hex string at 64 characters.
            int value = x & 0xFF;
            if (value < 0x10) sb.append('0');
            sb.append(Integer.toHexString(value));
        }
        hash = sb.toString();
    } catch (Exception e) {
        // A missing algorithm is rethrown unchecked, so callers need no throws clause.
        throw new RuntimeException("SHA-256 not available", e);
    }
    // The first 32 hex digits keep 128 bits of the digest.
    return hash.substring(0, 32);
}

    // ========== EXPORT HELPERS ==========   
  /**
   * Escapes a string for inclusion in a CSV cell.
   * If the input contains a comma, a double quote, or a newline, the entire
   * string is enclosed in double quotes, and any existing double quotes are escaped.
   */
  public static String escapeCsv(String input) {
      // A null cell is written as empty, the same as an empty string.
      if (input == null) return "";
      // A carriage return also triggers quoting, so Windows line breaks stay inside one cell.
      if (input.contains(",") || input.contains("\"") || input.contains("\n") || input.contains("\r")) {
          // Inner quotes are doubled before wrapping, so a"b becomes "a""b".
          String escaped = input.replace("\"", "\"\""); 
          return "\"" + escaped + "\"";
      }
      return input;
  }

   // ---------- Helper: decode IEEE 11073 16‑bit SFLOAT ----------
   public static double decodeSensorValue(int offset, byte[] data) {
       // Reads two bytes little-endian, with data[offset] as the low byte, so offset+1 must be
       // inside the array.
       int raw = (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
       // Raw values from 0x07FE to 0x0802 are the SFLOAT reserved special codes, and all of them
       // become NaN here.
       if (raw >= 0x07FE && raw <= 0x0802) return Double.NaN;
       // The low 12 bits hold the mantissa and the high 4 bits the exponent, both in two's
       // complement.
       int mantissa = raw & 0x0FFF;
       int exponent = (raw >> 12) & 0x0F;
       // Sign-extends the 12-bit mantissa, so 0xFFF becomes -1.
       if (mantissa >= 0x0800) mantissa -= 0x1000;
       // Sign-extends the 4-bit exponent. For example, raw 0xF048 gives exponent -1 and mantissa
       // 72, which decodes as 7.2.
       if (exponent >= 0x08) exponent -= 0x10;
       return mantissa * Math.pow(10, exponent);
   }
   
  /**
   * Returns all 64 lowercase hex digits of the digest of the UTF-8 bytes. The input must be
   * non-null.
   */
  public static String sha256Hex(String input) {
    try {
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(input.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            int value = b & 0xFF;
            if (value < 0x10) {
                hex.append('0');
            }
            hex.append(Integer.toHexString(value));
        }
        // Do NOT truncate here; the caller should take the desired length.
        return hex.toString();
    } catch (Exception e) {
        throw new RuntimeException("SHA-256 not available", e);
    }
  }

public static String userId(String userUuid, String installationUuid, String resaltParam) {
    // Only installationUuid and the salt are defaulted, so a null userUuid is hashed as the text
    // "null".
    if (installationUuid == null) installationUuid = "";
    if (resaltParam == null) resaltParam = "";
    String input = "paiesque-public-v1:user:" + userUuid + ":" + installationUuid + ":" + resaltParam;
    // Changing the prefix, the field order or the salt changes every id derived here.
    return sha256Hex(input).substring(0, 12);
}

    /**
     * Writes samples to CSV, including device manufacturer and model.
     */
    // ========= Export heart rate samples to CSV file =========
  public static void writeCsv(List<HeartRateSample> samples, OutputStream out,
                         String deviceName, String userUuid,
                         String manufacturer, String model,
                         boolean hasUuid) {
        // A null or empty list writes nothing, not even the header, and returns normally.
        if (samples == null || samples.isEmpty()) {
            AppLogger.info("CsvWriter", "No samples to write – CSV export skipped");
            return;
        }
        AppLogger.debug("CsvWriter", "Writing CSV with " + samples.size() + " samples, device=" + deviceName + ", includeUserUuid=" + hasUuid);

        // autoFlush is off, and PrintWriter hides write failures, which is why checkError is
        // tested after the flush.
        PrintWriter pw = new PrintWriter(out, false, StandardCharsets.UTF_8);
        try {
            // Header; optionally include user_uuid column
            String header = "timestamp,heart_rate,latitude,longitude,altitude_m,altitude_source,"
                    + "speed_kmh,distance_km,rmssd_1min_ms,rr_interval_ms,"
                    + (hasUuid ? "user_uuid," : "")
                    + "device_display_name,device_manufacturer,device_model";
            pw.println(header);

            // The device, manufacturer and model cells are escaped once outside the loop because
            // they are the same on every row.
            String escDevice = escapeCsv(deviceName);
            String escManufacturer = manufacturer != null ? escapeCsv(manufacturer) : "";
            String escModel        = model != null ? escapeCsv(model) : "";

            for (HeartRateSample s : samples) {
                double alt = s.altitude;
                // A missing altitude is written as 0.0, so no row contains NaN.
                if (Double.isNaN(alt)) alt = 0.0;

                // The two formats differ only in the user_uuid column, which must stay in line
                // with the header built above.
                if (hasUuid) {
                    // Locale.US forces "." as the decimal mark so numbers cannot add commas.
                    // Coordinates get 7 decimals and speed gets 2.
                    pw.printf(Locale.US, "%d,%d,%.7f,%.7f,%.1f,%d,%.2f,%.3f,%d,%d,%s,%s,%s,%s%n",
                            s.timestamp,
                            s.heartRate,
                            s.latitude,
                            s.longitude,
                            alt,
                            s.altitudeSource,
                            s.speed,
                            s.distanceKm,
                            s.rmssd,
                            s.rrInterval,
                            userUuid,
                            escDevice,
                            escManufacturer,
                            escModel);
                } else {
                    pw.printf(Locale.US, "%d,%d,%.7f,%.7f,%.1f,%d,%.2f,%.3f,%d,%d,%s,%s,%s%n",
                            s.timestamp,
                            s.heartRate,
                            s.latitude,
                            s.longitude,
                            alt,
                            s.altitudeSource,
                            s.speed,
                            s.distanceKm,
                            s.rmssd,
                            s.rrInterval,
                            escDevice,
                            escManufacturer,
                            escModel);
                }
            }
            pw.flush();
            if (pw.checkError()) throw new IOException("Output stream error while writing CSV");
            AppLogger.info("CsvWriter", "CSV successfully written");
        } catch (Exception e) {
            AppLogger.error("CsvWriter", "Error writing CSV", e);
            // Any failure, including the checkError IOException, is logged and rethrown unchecked.
            // The finally block still closes the writer and with it the caller's stream.
            throw new RuntimeException("Error writing CSV", e);
        } finally {
            pw.close();
        }
    }

    /**
     * Writes data in GPX format.
     * If userUuid is provided, it is stored in the track's <extensions> section.
     */
    public static void  writeGpx(
            List<HeartRateSample> samples,
            OutputStream out,
            String deviceDisplayName,
            String userUuid
 ) throws IOException {
        // The writer is created before the empty check so both branches share the final flush. It
        // is never closed, so the caller keeps ownership of the stream.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        if (samples == null || samples.isEmpty()) {
            AppLogger.warn("GpxWriter", "GPX export: no samples");
            // Empty input still produces a well-formed document with an empty gpx root.
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx/>\n");
        } else {
            // A new formatter is made on every call because SimpleDateFormat keeps mutable state.
            // UTC matches the literal Z suffix.
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            writer.write("<gpx version=\"1.1\" creator=\"Paiesque\" " +
               "xmlns=\"http://www.topografix.com/GPX/1/1\" " +
               "xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\" " +
               "xmlns:paiesque=\"https://hrtrack.example/ns/1.0\">\n");

            writer.write("  <trk>\n");
    writer.write("    <name>" + escapeXml(deviceDisplayName) + "</name>\n");
    // Null and empty UUIDs both leave out the track extensions block.
    if (userUuid != null && !userUuid.isEmpty()) {
        writer.write("    <extensions>\n");
        writer.write("      <paiesque:userUuid>" + escapeXml(userUuid) + "</paiesque:userUuid>\n");
        writer.write("    </extensions>\n");
    }
    writer.write("    <trkseg>\n");
    for (HeartRateSample s : samples) {
        double lat = s.latitude;
        double lon = s.longitude;
        // A point at exactly 0,0 is treated as having no fix and is skipped, while the log still
        // counts it.
        if (lat == 0 && lon == 0) continue;
        // The timestamp is read as epoch milliseconds, the unit Date expects.
        String timeStr = isoFormat.format(new Date(s.timestamp));
        double ele = Double.isNaN(s.altitude) ? 0.0 : s.altitude;
        // GPX speed is in metres per second, so km/h is divided by 3.6, turning 36 km/h into 10.0.
        float speedMps = s.speed / 3.6f;
        writer.write("      <trkpt lat=\"" + lat + "\" lon=\"" + lon + "\">\n");
        writer.write("        <ele>" + ele + "</ele>\n");
        writer.write("        <time>" + timeStr + "</time>\n");
        writer.write("        <speed>" + speedMps + "</speed>\n");
        writer.write("        <extensions>\n");
        writer.write("          <gpxtpx:TrackPointExtension>\n");
        writer.write("            <gpxtpx:hr>" + s.heartRate + "</gpxtpx:hr>\n");
        writer.write("          </gpxtpx:TrackPointExtension>\n");
        writer.write("        </extensions>\n");
        writer.write("      </trkpt>\n");
    }
    writer.write("    </trkseg>\n");
    writer.write("  </trk>\n");
    writer.write("</gpx>");
        }
        writer.flush();
        AppLogger.info("GpxWriter", String.format("GPX export successful: device=%s, uuid=%s, user=%s, points=%d",
                deviceDisplayName,
         "none",
                userUuid != null ? userUuid : "none",
                samples != null ? samples.size() : 0));
    }

    // Names AnalysisActivity.buildShareText uses for the link helpers above.

    /** The live link's group part, hashed from the display name like groupId. */
    public static String pinFor(String displayName) {
        return groupId(displayName);
    }

    /** userId with the pin as the salt. */
    public static String userIdFor(String pin, String installationUuid, String userUuid) {
        return userId(userUuid, installationUuid, pin);
    }

    /** deviceId over the pin, the user id and the device's display name. */
    public static String deviceIdFor(String pin, String userId, String displayName) {
        // The arguments fill deviceId's manufacturer, model and serial slots in that order. The
        // pin is therefore hashed first, and the display name takes the serial slot, where null is
        // hashed as empty.
        return deviceId(pin, userId, displayName);
    }

    public static String buildLink(String baseUrl, String userId, String groupId, String deviceId, String dataKey) {
        return buildShareUrl(baseUrl, userId, groupId, deviceId, dataKey);
    }

    public static String userIdFromUuid(String userUuid) {
        // Returns the 32-character solo hash, or null for a null or empty UUID.
        return soloHash(userUuid);
    }

    public static String buildUserLink(String baseUrl, String soloHash) {
        // baseUrl must be non-null, as in buildSoloUrl.
        return buildSoloUrl(baseUrl, soloHash);
    }
}
