/*
 * Builds the rows of a device detail screen as a flat list of DeviceInfo entries: one row per
 * known Bluetooth LE service and its characteristics, then rows for leftover standard services and
 * vendor services, then connection and history sections. buildRows drives everything; it checks
 * which service and characteristic UUIDs the device's DeviceCapabilities map holds and turns the
 * cached readings on BleDevice into display text. characteristicRow decides between "Not present",
 * "Reading…", "Read failed" and a value. Every relative age is measured against the single nowMs
 * passed in, so all rows of one build share one clock reading.
 */
package kf;

import app.device.BleDevice;
import app.device.CscData;
import app.device.DeviceCapabilities;
import app.device.DeviceInfo;
import app.device.ExportUtils;
import app.device.RscData;
import app.util.StringJoiner;
import db.BitmaskRule;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static helpers; nothing in it keeps per-instance state.
 */
public abstract class DeviceInfoRows {
    /**
     * The nine service UUIDs that get dedicated rows in buildRows; the leftover loops skip exactly
     * these keys so no service is listed twice.
     */
    public static final HashSet<String> KNOWN_SERVICE_UUIDS = new HashSet<>(Arrays.asList(
            "180D", "180F", "180A", "1800", "1801",
            "1822", "1814", "1816", "1818"));
    /**
     * Display names keyed by 16-bit UUID; it includes services absent from KNOWN_SERVICE_UUIDS so
     * the leftover loop can still show a real name for them.
     */
    public static final HashMap<String, String> SERVICE_NAMES = new HashMap<>();

    static {
        SERVICE_NAMES.put("180D", "Heart Rate Service");
        SERVICE_NAMES.put("180F", "Battery Service");
        SERVICE_NAMES.put("180A", "Device Information Service");
        SERVICE_NAMES.put("1800", "Generic Access");
        SERVICE_NAMES.put("1801", "Generic Attribute Profile");
        SERVICE_NAMES.put("1822", "Pulse Oximeter Service");
        SERVICE_NAMES.put("1814", "Running Speed and Cadence Service");
        SERVICE_NAMES.put("1816", "Cycling Speed and Cadence Service");
        SERVICE_NAMES.put("1818", "Cycling Power Service");
        SERVICE_NAMES.put("1805", "Current Time Service");
        SERVICE_NAMES.put("1809", "Health Thermometer");
        SERVICE_NAMES.put("1810", "Blood Pressure");
        // A repeated put replaces the earlier value for that key, so "1818" ends up as "Cycling
        // Power", and that text is what the Cycling Power service row shows.
        SERVICE_NAMES.put("1814", "Running Speed and Cadence Service");
        SERVICE_NAMES.put("1816", "Cycling Speed and Cadence Service");
        SERVICE_NAMES.put("1818", "Cycling Power");
        SERVICE_NAMES.put("181A", "Environmental Sensing");
        SERVICE_NAMES.put("1826", "Fitness Machine");
    }

    /**
     * Rows are emitted in a fixed order: HR, Battery, Device Information, Generic Access, Generic
     * Attribute, Pulse Oximeter, RSC, CSC, Cycling Power, leftovers, connection, history; the int
     * argument of each row is 0 for service rows, 1 for characteristics and 2 for HR sub-rows.
     */
    public static ArrayList buildRows(BleDevice device, boolean connected, long nowMs) {
        ArrayList rows = new ArrayList();
        DeviceCapabilities caps = device.capabilities;
        // Until discovery finishes, the list holds only this one placeholder row, with no
        // connection or history section.
        if (!caps.discoveryCompleted) {
            rows.add(new DeviceInfo(true, 0, "Discovery in progress…", null, null));
            return rows;
        }
        // An empty characteristics map still gets the connection and history sections, so a stored
        // device without a service tree shows its link state.
        if (caps.characteristics.isEmpty()) {
            rows.add(new DeviceInfo(true, 0, "Device tree not available", null, "Stored profile was captured by an earlier app version"));
            addConnectionRows(rows, device, connected);
            addHistoryRows(rows, device);
            return rows;
        }
        // Each service flag tests only the map key; hasCharacteristic then checks for the
        // characteristic inside that service's set.
        boolean heartRateService = caps.characteristics.containsKey("180D");
        rows.add(serviceRow(SERVICE_NAMES.get("180D"), "180D", heartRateService));
        // hr gates all three level-2 rows below, so a device without 2A37 gets "Not present" for
        // RR, HRV and contact as well.
        boolean hr = heartRateService && hasCharacteristic(caps, "180D", "2A37");
        if (!hr) {
            rows.add(new DeviceInfo(true, 1, "HR Measurement (0x2A37)", "Not present", (String) null));
        } else {
            // The detail text lists the advertised services joined by ", "; an empty join gives a
            // null detail instead of an empty string.
            String sensors = String.join(", ", device.capabilities.advertisedServices);
            rows.add(new DeviceInfo(true, 1, "HR Measurement (0x2A37)", heartRateText(device, nowMs), sensors.isEmpty() ? null : sensors));
        }
        if (hr) {
            // RR and HRV rows depend on the hasRrIntervals capability flag, not on whether a value
            // has arrived yet; with the flag set but no data the text falls back to "-- ms".
            if (!device.capabilities.hasRrIntervals) {
                rows.add(new DeviceInfo(true, 2, "RR intervals (2A37 bit 4)", "Not sent", (String) null));
            } else {
                // Both the interval and its timestamp must be positive, e.g. 812 ms seen 2500 ms
                // ago gives "812 ms · 2 s ago".
                String rrText = (device.lastRrIntervalMs <= 0 || device.lastRrTimestampMs <= 0) ? "-- ms" : device.lastRrIntervalMs + " ms · " + formatAgo(nowMs - device.lastRrTimestampMs);
                rows.add(new DeviceInfo(true, 2, "RR intervals (2A37 bit 4)", rrText, (String) null));
            }
            // HRV reuses the RR timestamp for its age, see hrvText.
            if (!device.capabilities.hasRrIntervals) {
                rows.add(new DeviceInfo(true, 2, "HRV (RMSSD)", "N/A without RR", (String) null));
            } else {
                rows.add(new DeviceInfo(true, 2, "HRV (RMSSD)", hrvText(device, nowMs), (String) null));
            }
            // Before any contact status has a timestamp the row shows just "--"; otherwise status
            // 3 seen 4000 ms ago gives "In contact · 4 s ago", and codes outside 0 to 3 give "Not
            // observed yet".
            rows.add(new DeviceInfo(true, 2, "Sensor contact (2A37 bits 1-2)", device.lastContactStatusTimestampMs <= 0 ? "--" : switch (device.lastContactStatus) {
                case 0, 1 -> "Not supported by this device";
                case 2 -> "No contact";
                case 3 -> "In contact";
                default -> "Not observed yet";
            } + " · " + formatAgo(nowMs - device.lastContactStatusTimestampMs), (String) null));
        } else {
            // These fixed rows keep the HR section the same length whether or not 2A37 exists.
            rows.add(new DeviceInfo(true, 2, "RR intervals (2A37 bit 4)", "Not present", (String) null));
            rows.add(new DeviceInfo(true, 2, "HRV (RMSSD)", "Not present", (String) null));
            rows.add(new DeviceInfo(true, 2, "Sensor contact (2A37 bits 1-2)", "Not present", (String) null));
        }
        // A negative location means nothing was read, so null is passed and characteristicRow
        // shows "Reading…" or "Read failed"; e.g. 1 gives "Chest", and any value above 6 goes
        // through StringJoiner.wrapInt with the "Unknown (" label.
        rows.add(characteristicRow(device, "180D", "Body Sensor Location", "2A38", (!heartRateService || !hasCharacteristic(caps, "180D", "2A38") || device.bodySensorLocation < 0) ? null : switch (device.bodySensorLocation) {
            case 0 -> "Other";
            case 1 -> "Chest";
            case 2 -> "Wrist";
            case 3 -> "Finger";
            case 4 -> "Hand";
            case 5 -> "Ear lobe";
            case 6 -> "Foot";
            default -> StringJoiner.wrapInt(device.bodySensorLocation, "Unknown (", ")");
        }));
        // Control-point rows only report presence; no value is read.
        rows.add(characteristicRow(device, "180D", "HR Control Point", "2A39", (heartRateService && hasCharacteristic(caps, "180D", "2A39")) ? "Present" : null));
        // The callers pass null when the service or characteristic is missing, but
        // characteristicRow repeats that check itself and answers "Not present" first.
        boolean battery = caps.characteristics.containsKey("180F");
        rows.add(serviceRow(SERVICE_NAMES.get("180F"), "180F", battery));
        // batteryText returns null until a level with a timestamp exists, which turns this row
        // into "Reading…" or "Read failed".
        rows.add(characteristicRow(device, "180F", "Battery Level", "2A19", (!battery || !hasCharacteristic(caps, "180F", "2A19")) ? null : batteryText(device, nowMs)));
        boolean dis = caps.characteristics.containsKey("180A");
        rows.add(serviceRow(SERVICE_NAMES.get("180A"), "180A", dis));
        // Device Information strings are shown as cached on BleDevice; a null or empty string
        // counts as not yet read.
        rows.add(characteristicRow(device, "180A", "Manufacturer", "2A29", (dis && hasCharacteristic(caps, "180A", "2A29")) ? device.manufacturer : null));
        rows.add(characteristicRow(device, "180A", "Model", "2A24", (dis && hasCharacteristic(caps, "180A", "2A24")) ? device.model : null));
        rows.add(characteristicRow(device, "180A", "Serial number", "2A25", (dis && hasCharacteristic(caps, "180A", "2A25")) ? device.serialNumber : null));
        rows.add(characteristicRow(device, "180A", "System ID", "2A23", (dis && hasCharacteristic(caps, "180A", "2A23")) ? device.systemIdHex : null));
        rows.add(characteristicRow(device, "180A", "Firmware revision", "2A26", (dis && hasCharacteristic(caps, "180A", "2A26")) ? device.firmwareRevision : null));
        rows.add(characteristicRow(device, "180A", "Hardware revision", "2A27", (dis && hasCharacteristic(caps, "180A", "2A27")) ? device.hardwareRevision : null));
        rows.add(characteristicRow(device, "180A", "Software revision", "2A28", (dis && hasCharacteristic(caps, "180A", "2A28")) ? device.softwareRevision : null));
        // The vendor ID source picks the prefix: 1 gives "SIG", 2 gives "USB-IF", anything else
        // "unknown"; e.g. source 1, vendor 0x1234, product 0x0001, version 0x0100 gives "SIG
        // vendor=0x1234 product=0x0001 version=0x0100".
        rows.add(characteristicRow(device, "180A", "PnP ID", "2A50", (!dis || !hasCharacteristic(caps, "180A", "2A50") || device.pnpVendorIdSource < 0) ? null : String.format(Locale.US, "%s vendor=0x%04X product=0x%04X version=0x%04X", switch (device.pnpVendorIdSource) {
            case 1 -> "SIG";
            case 2 -> "USB-IF";
            default -> "unknown";
        }, device.pnpVendorId, device.pnpProductId, device.pnpProductVersion)));
        // A code of 0 is treated as unread; 1 is shown as "11073-20601" and any other code as four
        // hex digits, e.g. 2 gives "0x0002".
        rows.add(characteristicRow(device, "180A", "Regulatory cert", "2A2A", (!dis || !hasCharacteristic(caps, "180A", "2A2A") || device.regulatoryCertCode == 0) ? null : device.regulatoryCertCode == 1 ? "11073-20601" : String.format(Locale.US, "0x%04X", device.regulatoryCertCode)));
        // The PPCP row below scales by 1.25 and 10; e.g. min 24, max 40, latency 0, timeout 400
        // gives "30.0-50.0 ms, latency 0, timeout 4000 ms", and a negative minimum interval means
        // unread.
        boolean generic = caps.characteristics.containsKey("1800");
        rows.add(serviceRow(SERVICE_NAMES.get("1800"), "1800", generic));
        rows.add(characteristicRow(device, "1800", "Complete Name", "2A00", (generic && hasCharacteristic(caps, "1800", "2A00")) ? device.completeName : null));
        // The appearance category sits above the low 6 sub-category bits.
        rows.add(characteristicRow(device, "1800", "Appearance", "2A01", (!generic || !hasCharacteristic(caps, "1800", "2A01") || device.appearance < 0) ? null : String.format(Locale.US, "%s (2A01, 0x%04X)", switch (device.appearance >> 6) {
            // Worked case: appearance 0x0340 is 832, and 832 >> 6 is 13, so the text reads "Heart
            // Rate Sensor (2A01, 0x0340)"; categories above 38 fall to "Unknown".
            case 0 -> "Uncategorized";
            case 1 -> "Phone";
            case 2 -> "Computer";
            case 3 -> "Watch";
            case 4 -> "Clock";
            case 5 -> "Display";
            case 6 -> "Remote Control";
            case 7 -> "Eye-glasses";
            case 8 -> "Tag";
            case 9 -> "Keyring";
            case 10 -> "Media Player";
            case 11 -> "Barcode Scanner";
            case 12 -> "Thermometer";
            case 13 -> "Heart Rate Sensor";
            case 14 -> "Blood Pressure";
            case 15 -> "HID";
            case 16 -> "Glucose Meter";
            case 17 -> "Running Walking Sensor";
            case 18 -> "Cycling";
            case 19 -> "Control Device";
            case 20 -> "Network Device";
            case 21 -> "Sensor";
            case 22 -> "Light Fixture";
            case 23 -> "Fan";
            case 24 -> "HVAC";
            case 25 -> "Air Conditioning";
            case 26 -> "Humidifier";
            case 27 -> "Heating";
            case 28 -> "Access Control";
            case 29 -> "Motorized Device";
            case 30 -> "Health Sensor";
            case 31 -> "Pulse Oximeter";
            case 32 -> "Weight Scale";
            case 33 -> "Personal Mobility Device";
            case 34 -> "Continuous Glucose Monitor";
            case 35 -> "Insulin Pump";
            case 36 -> "Medication Delivery";
            case 37 -> "Spirometer";
            case 38 -> "Wheelchair";
            default -> "Unknown";
        }, device.appearance)));
        // Intervals are in 1.25 ms units, supervision timeout in 10 ms units.
        rows.add(characteristicRow(device, "1800", "PPCP", "2A04", (!generic || !hasCharacteristic(caps, "1800", "2A04") || device.ppcpMinInterval < 0) ? null : String.format(Locale.US, "%.1f-%.1f ms, latency %d, timeout %d ms", device.ppcpMinInterval * 1.25, device.ppcpMaxInterval * 1.25, device.ppcpSlaveLatency, device.ppcpSupervisionTimeout * 10)));
        boolean genericAttr = caps.characteristics.containsKey("1801");
        rows.add(serviceRow(SERVICE_NAMES.get("1801"), "1801", genericAttr));
        rows.add(characteristicRow(device, "1801", "Service Changed", "2A05", (genericAttr && hasCharacteristic(caps, "1801", "2A05")) ? "Present" : null));
        // The two PLX measurement rows only report presence; PLX Features, when read, adds the raw
        // bitmap in hex after ExportUtils' description.
        boolean pox = caps.characteristics.containsKey("1822");
        rows.add(serviceRow(SERVICE_NAMES.get("1822"), "1822", pox));
        rows.add(characteristicRow(device, "1822", "PLX Spot-check Measurement", "2A5E", (pox && hasCharacteristic(caps, "1822", "2A5E")) ? "Present" : null));
        rows.add(characteristicRow(device, "1822", "PLX Continuous Measurement", "2A5F", (!pox || !hasCharacteristic(caps, "1822", "2A5F")) ? null : "Present"));
        rows.add(characteristicRow(device, "1822", "PLX Features", "2A60", (!pox || !hasCharacteristic(caps, "1822", "2A60") || device.plxFeatures < 0) ? null : String.format(Locale.US, "%s (2A60, 0x%04X)", ExportUtils.describeFeatures(device.plxFeatures), device.plxFeatures)));
        // RSC, CSC and Cycling Power build their rows directly instead of through
        // characteristicRow, because their states carry more than a single value.
        boolean rsc = caps.characteristics.containsKey("1814");
        rows.add(serviceRow(SERVICE_NAMES.get("1814"), "1814", rsc));
        // Feature and measurement rows share device.rscData, so its timedOut and active flags
        // affect both.
        if (rsc && hasCharacteristic(caps, "1814", "2A54")) {
            RscData rscState = device.rscData;
            // A negative featureBitmap marks the feature as not read yet.
            if (rscState == null || rscState.featureBitmap < 0) {
                // timedOut wins over active: a timed-out state shows "No response"; otherwise an
                // active one shows "Reading…", and a null or inactive one "Not read".
                rows.add(rscState == null || !rscState.timedOut ? (rscState == null || !rscState.active) ? new DeviceInfo(true, 1, "RSC Feature (2A54)", "Not read", (String) null) : new DeviceInfo(true, 1, "RSC Feature (2A54)", "Reading…", (String) null) : new DeviceInfo(true, 1, "RSC Feature (2A54)", "No response", (String) null));
            } else {
                // The bitmap text comes from BitmaskRule with selector 2; CSC uses 1 and Cycling
                // Power uses 3.
                rows.add(new DeviceInfo(true, 1, "RSC Feature (2A54)", new BitmaskRule(rscState.featureBitmap, 2).describe(), (String) null));
            }
        } else {
            rows.add(new DeviceInfo(true, 1, "RSC Feature (2A54)", "Not present", (String) null));
        }
        // A positive lastTimestampMs means at least one measurement was stored; otherwise the text
        // comes from the state flags.
        if (rsc && hasCharacteristic(caps, "1814", "2A53")) {
            RscData rscState = device.rscData;
            if (rscState == null) {
                rows.add(new DeviceInfo(true, 1, "RSC Measurement (2A53)", "Not read", (String) null));
            } else if (rscState.lastTimestampMs > 0) {
                StringBuilder builder = new StringBuilder("Cadence: ");
                builder.append(rscState.cadence).append(" /min · ").append(rscState.running ? "running" : "walking");
                // NaN marks a field the device did not send, and that part is left out; e.g.
                // cadence 172, running, 3.0 m/s and stride 1.05 m gives "Cadence: 172 /min ·
                // running · 10.8 km/h · stride 1.05 m", followed by the age.
                if (!Float.isNaN(rscState.speedMps)) {
                    builder.append(String.format(Locale.US, " · %.1f km/h", rscState.speedMps * 3.6f));
                }
                if (!Float.isNaN(rscState.strideMetres)) {
                    builder.append(String.format(Locale.US, " · stride %.2f m", rscState.strideMetres));
                }
                builder.append(" · ").append(formatAgo(nowMs - rscState.lastTimestampMs));
                rows.add(new DeviceInfo(true, 1, "RSC Measurement (2A53)", builder.toString(), (String) null));
            } else {
                // Order of checks: timedOut first, then not active ("Not read"), else "Reading…".
                rows.add(rscState.timedOut ? new DeviceInfo(true, 1, "RSC Measurement (2A53)", "No notification in 5 s", (String) null) : !rscState.active ? new DeviceInfo(true, 1, "RSC Measurement (2A53)", "Not read", (String) null) : new DeviceInfo(true, 1, "RSC Measurement (2A53)", "Reading…", (String) null));
            }
        } else {
            rows.add(new DeviceInfo(true, 1, "RSC Measurement (2A53)", "Not present", (String) null));
        }
        // CSC mirrors the RSC logic but adds the gotFirstNotification flag, since its values come
        // from the difference between two notifications.
        boolean csc = caps.characteristics.containsKey("1816");
        rows.add(serviceRow(SERVICE_NAMES.get("1816"), "1816", csc));
        if (csc && hasCharacteristic(caps, "1816", "2A5C")) {
            CscData cscState = device.cscData;
            if (cscState == null || cscState.featureBitmap < 0) {
                // Same priority as the RSC feature row: timedOut, then active.
                rows.add(cscState == null || !cscState.timedOut ? (cscState == null || !cscState.active) ? new DeviceInfo(true, 1, "CSC Feature (2A5C)", "Not read", (String) null) : new DeviceInfo(true, 1, "CSC Feature (2A5C)", "Reading…", (String) null) : new DeviceInfo(true, 1, "CSC Feature (2A5C)", "No response", (String) null));
            } else {
                rows.add(new DeviceInfo(true, 1, "CSC Feature (2A5C)", new BitmaskRule(cscState.featureBitmap, 1).describe(), (String) null));
            }
        } else {
            rows.add(new DeviceInfo(true, 1, "CSC Feature (2A5C)", "Not present", (String) null));
        }
        // The measurement text shows cadence, speed, both, or a fallback, always followed by the
        // age.
        if (csc && hasCharacteristic(caps, "1816", "2A5B")) {
            CscData cscState = device.cscData;
            if (cscState == null) {
                rows.add(new DeviceInfo(true, 1, "CSC Measurement (2A5B)", "Not read", (String) null));
            } else if (cscState.lastTimestampMs > 0) {
                // NaN crankRpm or speedMps means the matching data was absent.
                boolean noCad = Double.isNaN(cscState.crankRpm);
                boolean noSpd = Double.isNaN(cscState.speedMps);
                StringBuilder builder = new StringBuilder();
                if (!noCad) {
                    builder.append(String.format(Locale.US, "Cadence: %.0f /min", cscState.crankRpm));
                }
                // The separator is added only when both parts exist, e.g. 85.4 rpm and 5.0 m/s
                // give "Cadence: 85 /min · Speed: 18.0 km/h (est.)".
                if (!noCad && !noSpd) {
                    builder.append(" · ");
                }
                if (!noSpd) {
                    builder.append(String.format(Locale.US, "Speed: %.1f km/h (est.)", cscState.speedMps * 3.6f));
                }
                // When both values are NaN the row still shows a reading time, with "No crank or
                // wheel data".
                if (builder.length() == 0) {
                    builder.append("No crank or wheel data");
                }
                builder.append(" · ").append(formatAgo(nowMs - cscState.lastTimestampMs));
                rows.add(new DeviceInfo(true, 1, "CSC Measurement (2A5B)", builder.toString(), (String) null));
            } else {
                // The four text cases: timed out after one notification, timed out with none, one
                // received and waiting, then inactive or reading.
                rows.add(cscState.timedOut ? cscState.gotFirstNotification ? new DeviceInfo(true, 1, "CSC Measurement (2A5B)", "Only 1 notification; 2 needed to compute cadence", (String) null) : new DeviceInfo(true, 1, "CSC Measurement (2A5B)", "No notification in 5 s", (String) null) : cscState.gotFirstNotification ? new DeviceInfo(true, 1, "CSC Measurement (2A5B)", "First notification received, waiting for second", (String) null) : !cscState.active ? new DeviceInfo(true, 1, "CSC Measurement (2A5B)", "Not read", (String) null) : new DeviceInfo(true, 1, "CSC Measurement (2A5B)", "Reading…", (String) null));
            }
        } else {
            rows.add(new DeviceInfo(true, 1, "CSC Measurement (2A5B)", "Not present", (String) null));
        }
        // Cycling Power reports its feature bitmap when one was read; the measurement is only
        // reported as present.
        boolean cpService = caps.characteristics.containsKey("1818");
        rows.add(serviceRow(SERVICE_NAMES.get("1818"), "1818", cpService));
        boolean cpFeature = cpService && hasCharacteristic(caps, "1818", "2A65");
        // The feature counts as readable only if caps.advertised contains 2A65; otherwise the row
        // explains that the READ property is missing, even when a bitmap exists.
        boolean cpFeatureRead = cpService && caps.advertised.contains("2A65");
        if (cpService && cpFeature) {
            // A missing or negative feature bitmap after this check shows "Not read yet".
            if (!cpFeatureRead) {
                rows.add(new DeviceInfo(true, 1, "Cycling Power Feature (2A65)", "Not readable", "The characteristic does not advertise the READ property"));
            } else if (device.cyclingPowerData != null && device.cyclingPowerData.featureBitmap >= 0) {
                rows.add(new DeviceInfo(true, 1, "Cycling Power Feature (2A65)", new BitmaskRule(device.cyclingPowerData.featureBitmap, 3).describe(), (String) null));
            } else {
                rows.add(new DeviceInfo(true, 1, "Cycling Power Feature (2A65)", "Not read yet", (String) null));
            }
        } else {
            rows.add(new DeviceInfo(true, 1, "Cycling Power Feature (2A65)", "Not present", (String) null));
        }
        // The measurement row never shows live values; when present it always says "Present, not
        // subscribed".
        boolean cpMeas = cpService && hasCharacteristic(caps, "1818", "2A63");
        rows.add(!cpService || !cpMeas ? new DeviceInfo(true, 1, "Cycling Power Measurement (2A63)", "Not present", (String) null) : new DeviceInfo(true, 1, "Cycling Power Measurement (2A63)", "Present, not subscribed", "Live power is not read by this build"));
        // Remaining 16-bit services that have no dedicated rows above.
        for (Map.Entry<String, Set<String>> entry : caps.characteristics.entrySet()) {
            // This pass takes only 4-character keys not in KNOWN_SERVICE_UUIDS, so leftover
            // standard services come before vendor services.
            String key = entry.getKey();
            // HashSet.contains accepts null, so a null key reaches the length check safely and is
            // left to the vendor pass.
            if (!KNOWN_SERVICE_UUIDS.contains(key) && key != null && key.length() == 4) {
                Set<String> chars = entry.getValue();
                int size = chars.size();
                // Keys with a name in SERVICE_NAMES show it, e.g. "1809" gives "Health Thermometer
                // (0x1809)"; others fall back to "Standard service".
                String name = SERVICE_NAMES.getOrDefault(key, "Standard service");
                // The count gets a plural "s" unless it is exactly 1, so 0 and 3 both read as
                // plural.
                String text = StringJoiner.builderAroundInt(size, "Present, ", " characteristic").append(size == 1 ? "" : "s").toString();
                rows.add(new DeviceInfo(true, 0, name + " (0x" + key + ")", text, "Standard service; not used by PAIesque"));
            }
        }
        // Services without a 16-bit UUID are listed as vendor services.
        for (Map.Entry<String, Set<String>> entry : caps.characteristics.entrySet()) {
            // The vendor pass complements the 4-character test above, catching null keys and every
            // key of another length.
            String key = entry.getKey();
            // Each key outside KNOWN_SERVICE_UUIDS is taken by exactly one of the two passes.
            if (!KNOWN_SERVICE_UUIDS.contains(key) && (key == null || key.length() != 4)) {
                int size = entry.getValue().size();
                String text = StringJoiner.builderAroundInt(size, "Present, ", " characteristic").append(size == 1 ? "" : "s").toString();
                rows.add(new DeviceInfo(true, 0, StringJoiner.concat("Vendor service ", key), text, "Proprietary; not used by PAIesque"));
            }
        }
        // Connection and history always follow the service rows.
        addConnectionRows(rows, device, connected);
        addHistoryRows(rows, device);
        return rows;
    }

    /**
     * Returns false when the service key is missing, so it also works as the service check.
     */
    public static boolean hasCharacteristic(DeviceCapabilities caps, String serviceUuid, String charUuid) {
        Set<String> chars = caps.characteristics.get(serviceUuid);
        return chars != null && chars.contains(charUuid);
    }

    /**
     * Service rows are level 0 and carry no detail text.
     */
    public static DeviceInfo serviceRow(String name, String uuid, boolean present) {
        return new DeviceInfo(true, 0, name + " (0x" + uuid + ")", present ? "Present" : "Not present", (String) null);
    }

    /**
     * A null or empty value stands for "not read yet"; readsCompleted then decides whether that
     * means "Reading…" or "Read failed".
     */
    public static DeviceInfo characteristicRow(BleDevice device, String serviceUuid, String name, String charUuid, String value) {
        DeviceCapabilities caps = device.capabilities;
        String label = name + " (" + charUuid + ")";
        // Presence is checked first, so callers may pass null for a missing characteristic and
        // still get "Not present".
        if (!caps.characteristics.containsKey(serviceUuid) || !hasCharacteristic(caps, serviceUuid, charUuid)) {
            return new DeviceInfo(true, 1, label, "Not present", (String) null);
        }
        // An empty string is treated like null, so a read that returned an empty value also shows
        // as failed once reads complete.
        if (value == null || value.isEmpty()) {
            return caps.readsCompleted ? new DeviceInfo(true, 1, label, "Read failed", (String) null) : new DeviceInfo(true, 1, label, "Reading…", (String) null);
        }
        return new DeviceInfo(true, 1, label, value, (String) null);
    }

    /**
     * Builds a three-argument row that addConnectionRows unpacks again; the third argument is a
     * short reason text.
     */
    public static DeviceInfo linkRow(BleDevice device, boolean connected) {
        if (connected) {
            return new DeviceInfo("Link", "Connected (2A37)", (String) null);
        }
        // A lastConnectedMs of 0 is taken as never connected; no disconnect status is shown then.
        if (device.lastConnectedMs == 0) {
            return new DeviceInfo("Link", "Not connected", "never connected");
        }
        // Status 0 is reported as a clean disconnect.
        int s = device.lastDisconnectStatus;
        if (s == 0) {
            return new DeviceInfo("Link", "Disconnected", "clean");
        }
        // Known codes map to reasons: 8 timed out, 19 peer disconnected, 22 closed locally, 34
        // peer off or out of range, 62 could not establish, 133 stack error; any other code goes
        // to StringJoiner.prefixInt with "status ".
        return new DeviceInfo("Link", StringJoiner.wrapInt(s, "Disconnected (status ", ")"), s != 8 ? s != 19 ? s != 22 ? s != 34 ? s != 62 ? s != 133 ? StringJoiner.prefixInt(s, "status ") : "Bluetooth stack error" : "could not establish connection" : "peer turned off or out of range" : "closed locally" : "peer disconnected" : "connection timed out");
    }

    /**
     * The header row has null value and detail, and the rows under it are level 1.
     */
    public static void addConnectionRows(ArrayList out, BleDevice device, boolean connected) {
        out.add(new DeviceInfo(true, 0, "Connection", (String) null, (String) null));
        DeviceInfo link = linkRow(device, connected);
        // Copies the link row's name, address and serviceUuid fields into a level-1 row, so
        // linkRow's three arguments land here as label, value and detail.
        out.add(new DeviceInfo(true, 1, link.name, link.address, link.serviceUuid));
        out.add(new DeviceInfo(true, 1, "Bond", device.bondState != null ? device.bondState : "Unknown", (String) null));
        // MTU is shown only when positive; the text adds the fixed "(requested 251)" suffix.
        if (device.mtu > 0) {
            out.add(new DeviceInfo(true, 1, "MTU", StringJoiner.appendInt(new StringBuilder(), device.mtu, " bytes (requested 251)"), (String) null));
        }
    }

    /**
     * Each timestamp is optional and printed only when positive.
     */
    public static void addHistoryRows(ArrayList out, BleDevice device) {
        // The History header is added only if at least one row will follow.
        if (device.firstSeenMs > 0 || device.lastConnectedMs > 0 || device.lastDisconnectedMs > 0) {
            out.add(new DeviceInfo(true, 0, "History", (String) null, (String) null));
            if (device.firstSeenMs > 0) {
                out.add(new DeviceInfo(true, 1, "First seen", formatTimestamp(device.firstSeenMs), (String) null));
            }
            if (device.lastConnectedMs > 0) {
                out.add(new DeviceInfo(true, 1, "Last connected", formatTimestamp(device.lastConnectedMs), (String) null));
            }
            if (device.lastDisconnectedMs > 0) {
                out.add(new DeviceInfo(true, 1, "Last disconnected", formatTimestamp(device.lastDisconnectedMs), (String) null));
            }
        }
    }

    /**
     * A new SimpleDateFormat per call keeps formatter instances from being shared; it formats in
     * the JVM's default time zone with US locale digits.
     */
    public static String formatTimestamp(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
    }

    /**
     * Needs both a positive rate and a timestamp, e.g. 72 bpm seen 3000 ms ago gives "72 bpm · 3 s
     * ago".
     */
    public static String heartRateText(BleDevice device, long nowMs) {
        if (device.lastHeartRate <= 0 || device.lastHeartRateTimestampMs <= 0) {
            return "-- bpm";
        }
        return device.lastHeartRate + " bpm · " + formatAgo(nowMs - device.lastHeartRateTimestampMs);
    }

    /**
     * RMSSD is printed with one decimal and dated by the last RR timestamp.
     */
    public static String hrvText(BleDevice device, long nowMs) {
        if (device.lastHrvRmssd <= 0.0d || device.lastRrTimestampMs <= 0) {
            return "-- ms";
        }
        return String.format(Locale.US, "%.1f ms · %s", device.lastHrvRmssd, formatAgo(nowMs - device.lastRrTimestampMs));
    }

    /**
     * Level 0 is valid, only negative means unknown; returning null lets characteristicRow choose
     * "Reading…" or "Read failed".
     */
    public static String batteryText(BleDevice device, long nowMs) {
        if (device.lastBatteryLevel < 0 || device.lastBatteryTimestampMs <= 0) {
            return null;
        }
        return device.lastBatteryLevel + "% · " + formatAgo(nowMs - device.lastBatteryTimestampMs);
    }

    /**
     * Integer division truncates toward zero: 59 999 ms gives "59 s ago", 90 000 gives "1 min
     * ago", 7 200 000 gives "2 h ago".
     */
    public static String formatAgo(long ms) {
        // Negative ages, e.g. from a timestamp later than nowMs, also read "just now".
        if (ms <= 0) {
            return "just now";
        }
        if (ms < 1000) {
            return "just now";
        }
        // Under one minute the age is shown in whole seconds, from 1 to 59.
        if (ms < 60000) {
            return (ms / 1000) + " s ago";
        }
        if (ms < 3600000) {
            return (ms / 60000) + " min ago";
        }
        return (ms / 3600000) + " h ago";
    }
}
