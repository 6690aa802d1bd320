/*
 * Holds everything known about one BLE peripheral, keyed by its MAC address. That covers identity
 * strings and numeric descriptors, connection lifecycle timestamps and statuses, discovered
 * capabilities, the latest live readings, optional per-sensor state and a bounded event log.
 * toJson flattens most of it into one JSONObject with a nested capabilities object, optional rsc,
 * csc and cyclingPower objects, and an events array. fromJson rebuilds an instance from that
 * shape, falling back to the field initializer value for any missing key. getFileName derives the
 * name of the file the JSON is kept in.
 */
package app.device;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full per-device data container.
 *
 * Serialised to/from a per-device JSON file named after the MAC address.
 */
public final class BleDevice {

    // ── Schema version ────────────────────────────────────────────────────────
    // Written as schemaVersion 1

    // ── 1. Device Identity ────────────────────────────────────────────────────
    /**
     * MAC address – used as the per-device file identifier
     */
    public final String macAddress;
    /**
     * Text identity fields start empty rather than null, and fromJson restores the same empty
     * default. getDisplayName still guards against null because these fields are public and
     * writable.
     */
    public String advertisingName = "";
    public String completeName = "";
    public String manufacturer = "";
    public String model = "";
    public String serialNumber = "";
    public String systemIdHex = "";
    public String firmwareRevision = "";
    public String hardwareRevision = "";
    public String softwareRevision = "";
    public int regulatoryCertCode = 0;

    // PnP ID
    public int pnpVendorIdSource = -1;
    /**
     * -1 marks a value that has not been set. fromJson uses -1 for each of these when the key is
     * missing, so an unset value survives a save and load as -1.
     */
    public int pnpVendorId = -1;
    public int pnpProductId = -1;
    public int pnpProductVersion = -1;

    // Appearance
    public int appearance = -1;

    // Peripheral Preferred Connection Parameters
    public int ppcpMinInterval = -1;
    /**
     * These use the same -1 sentinel as the PnP fields, and all four are saved and loaded as
     * separate top-level keys.
     */
    public int ppcpMaxInterval = -1;
    public int ppcpSlaveLatency = -1;
    public int ppcpSupervisionTimeout = -1;

    // Body Sensor Location
    public int bodySensorLocation = -1;

    // PLX Features
    public int plxFeatures = -1;

    // ── 2. Lifecycle ──────────────────────────────────────────────────────────
    public long firstSeenMs = 0L;
    /**
     * Epoch-millisecond timestamps default to 0, which fromJson also uses when the key is missing.
     */
    public long lastSeenMs = 0L;
    public long lastConnectedMs = 0L;
    public long lastDisconnectedMs = 0L;

    /**
     * Status codes start at 0, but lastContactStatus starts at -1; fromJson keeps each of these
     * defaults.
     */
    public int lastDisconnectStatus = 0;
    public int lastAccessErrorStatus = 0;
    public int lastContactStatus = -1;
    public long lastContactStatusTimestampMs = 0L;
    /**
     * Stored as text; fromJson falls back to NONE when the key is missing.
     */
    public String bondState = "NONE";
    public int mtu = 0;

    // ── 3. Capabilities (nested) ──────────────────────────────────────────────
    public DeviceCapabilities capabilities = new DeviceCapabilities();

    // ── 4. Live Metrics ───────────────────────────────────────────────────────
    public int lastHeartRate = 0;
    public long lastHeartRateTimestampMs = 0L;
    /**
     * Battery level uses -1 as its unset value, unlike heart rate, RR and SpO2, which start at 0.
     */
    public int lastBatteryLevel = -1;
    public long lastBatteryTimestampMs = 0L;
    /**
     * Saved as a JSON double and read back with optDouble, defaulting to 0.0.
     */
    public double lastHrvRmssd = 0.0;
    public long lastRrTimestampMs = 0L;
    /**
     * The latest single RR interval in milliseconds, saved beside its own timestamp.
     */
    public int lastRrIntervalMs = 0;
    public int lastSpo2 = 0;
    public long lastSpo2TimestampMs = 0L;
    public int lastSpo2PulseRate = 0;
    /** A one-shot SpO2 subscription is waiting for its value, or gave up after 10 s. */
    public boolean spO2Waiting = false;
    /**
     * Neither SpO2 flag is written by toJson, so a device loaded by fromJson starts with both
     * false.
     */
    public boolean spO2TimedOut = false;

    // ── 5. Sensor state ───────────────────────────────────────────────────────
    public RscData rscData = null;          // RSC sensor data
    /**
     * Each sensor object stays null until set. toJson writes its key only when it is non-null, and
     * fromJson leaves the field null when the key is absent.
     */
    public CscData cscData = null;          // CSC sensor data
    /**
     * Only attempted, timedOut, featureBitmap and lastTimestampMs of this object are saved.
     */
    public CyclingPowerState cyclingPowerData = null;          // Cycling Power sensor data

    // ── 6. Event log ──────────────────────────────────────────────────────────
    /**
     * Events in append order (first = oldest), capped at 500 by addEvent
     */
    public final ArrayList<DeviceRow> events = new ArrayList<>();

    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Create an empty device record for the given hardware address
     */
    public BleDevice(@NonNull String macAddress) {
        // Only the address is set here; every other field keeps its initializer, which is the
        // state fromJson starts from before applying the stored keys.
        this.macAddress = macAddress;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Event log helpers
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Append an event; trim the oldest entry when the log exceeds 500
     */
    public void addEvent(@NonNull String type, @NonNull String msg) {
        // Each event is stamped with the wall-clock time at the moment of the call.
        events.add(new DeviceRow(System.currentTimeMillis(), type, msg));
        // A loop rather than a single check cuts back, in one call, a list that grew past 500
        // elsewhere, such as through fromJson. For example, 520 loaded entries plus one new event
        // gives 521, and the 21 oldest are removed from the front, each removal shifting the rest.
        while (events.size() > 500) {
            events.remove(0);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // UI helpers
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Best available display name:
     * completeName → advertisingName → "Unknown Device"
     */
    public String getDisplayName() {
        // Empty and null both fall through. For example, completeName "" with advertisingName "HR
        // Strap" returns "HR Strap", and both empty returns the fixed fallback.
        if (completeName != null && !completeName.isEmpty()) return completeName;
        if (advertisingName != null && !advertisingName.isEmpty()) return advertisingName;
        return "Unknown Device";
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Serialisation helpers
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Returns the per-device file name: mac.replace(':','-') + ".json"
     */
    @NonNull
    public String getFileName() {
        // Colons become hyphens first, then any character other than a letter, digit, '-', '_' or
        // '.' becomes '_', so path separators cannot reach the file name. For example,
        // "AA:BB:CC:11:22:33" gives "AA-BB-CC-11-22-33", and a null address gives "unknown".
        String safe = (macAddress == null ? "unknown" : macAddress.replace(':', '-'))
                .replaceAll("[^A-Za-z0-9\\-_.]", "_");
        return safe + ".json";
    }

    /**
     * Serialise to JSONObject
     */
    @NonNull
    public JSONObject toJson() throws JSONException {
        // Scalar top-level keys match the field names, except mac for macAddress.
        JSONObject json = new JSONObject();
        // fromJson does not read schemaVersion back.
        json.put("schemaVersion", 1);
        // Saved under the key mac, the one key fromJson requires.
        json.put("mac", macAddress);
        json.put("advertisingName", advertisingName);
        json.put("completeName", completeName);
        json.put("manufacturer", manufacturer);
        json.put("model", model);
        json.put("serialNumber", serialNumber);
        json.put("systemIdHex", systemIdHex);
        json.put("firmwareRevision", firmwareRevision);
        json.put("hardwareRevision", hardwareRevision);
        json.put("softwareRevision", softwareRevision);
        json.put("regulatoryCertCode", regulatoryCertCode);
        json.put("pnpVendorIdSource", pnpVendorIdSource);
        json.put("pnpVendorId", pnpVendorId);
        json.put("pnpProductId", pnpProductId);
        json.put("pnpProductVersion", pnpProductVersion);
        json.put("appearance", appearance);
        json.put("ppcpMinInterval", ppcpMinInterval);
        json.put("ppcpMaxInterval", ppcpMaxInterval);
        json.put("ppcpSlaveLatency", ppcpSlaveLatency);
        json.put("ppcpSupervisionTimeout", ppcpSupervisionTimeout);
        json.put("bodySensorLocation", bodySensorLocation);
        json.put("plxFeatures", plxFeatures);
        json.put("firstSeenMs", firstSeenMs);
        json.put("lastSeenMs", lastSeenMs);
        json.put("lastConnectedMs", lastConnectedMs);
        json.put("lastDisconnectedMs", lastDisconnectedMs);
        json.put("lastDisconnectStatus", lastDisconnectStatus);
        json.put("lastAccessErrorStatus", lastAccessErrorStatus);
        json.put("lastContactStatus", lastContactStatus);
        json.put("lastContactStatusTimestampMs", lastContactStatusTimestampMs);
        json.put("bondState", bondState);
        json.put("mtu", mtu);

        // Capabilities sub-object
        JSONObject caps = new JSONObject();
        caps.put("hasHeartRateService", capabilities.hasHeartRateService);
        caps.put("hasHeartRateMeasurementChar", capabilities.hasHeartRateMeasurementChar);
        // Each collection becomes a JSONArray in its iteration order.
        caps.put("heartRateCharProperties", new JSONArray(capabilities.heartRateCharProperties));
        caps.put("hasRrIntervals", capabilities.hasRrIntervals);
        caps.put("hasBatteryService", capabilities.hasBatteryService);
        caps.put("hasBatteryLevelChar", capabilities.hasBatteryLevelChar);
        caps.put("hasDeviceInformationService", capabilities.hasDeviceInformationService);
        caps.put("hasCompleteNameChar", capabilities.hasCompleteNameChar);
        caps.put("hasPlxService", capabilities.hasPlxService);
        caps.put("hasBodySensorLocationChar", capabilities.hasBodySensorLocationChar);
        caps.put("discoveryCompleted", capabilities.discoveryCompleted);
        caps.put("readsCompleted", capabilities.readsCompleted);
        caps.put("presentChars", new JSONArray(capabilities.presentChars));
        JSONObject byService = new JSONObject();
        // Raw entries are cast, so each key must be a String and each value a Collection, or a
        // ClassCastException aborts serialisation. Each key maps to an array of its set's
        // elements.
        for (Object item : capabilities.presentCharsByService.entrySet()) {
            Map.Entry e = (Map.Entry) item;
            byService.put((String) e.getKey(), new JSONArray((Collection) e.getValue()));
        }
        caps.put("presentCharsByService", byService);
        json.put("capabilities", caps);

        // Live metrics
        json.put("lastHeartRate", lastHeartRate);
        json.put("lastHeartRateTimestampMs", lastHeartRateTimestampMs);
        json.put("lastRrIntervalMs", lastRrIntervalMs);
        json.put("lastRrTimestampMs", lastRrTimestampMs);
        json.put("lastBatteryLevel", lastBatteryLevel);
        json.put("lastBatteryTimestampMs", lastBatteryTimestampMs);
        json.put("lastHrvRmssd", lastHrvRmssd);
        json.put("lastSpo2", lastSpo2);
        json.put("lastSpo2TimestampMs", lastSpo2TimestampMs);
        json.put("lastSpo2PulseRate", lastSpo2PulseRate);

        // Sensor state
        if (rscData != null) {
            JSONObject rsc = new JSONObject();
            rsc.put("attempted", rscData.attempted);
            rsc.put("timedOut", rscData.timedOut);
            rsc.put("featureBitmap", rscData.featureBitmap);
            rsc.put("cadence", rscData.cadence);
            rsc.put("running", rscData.running);
            rsc.put("contact", rscData.contact);
            rsc.put("calibrating", rscData.calibrating);
            // NaN cannot be stored as a JSON number, so it is written as JSON null, which fromJson
            // turns back into NaN.
            rsc.put("speedMps", Float.isNaN(rscData.speedMps) ? JSONObject.NULL : rscData.speedMps);
            rsc.put("strideMetres", Float.isNaN(rscData.strideMetres) ? JSONObject.NULL : rscData.strideMetres);
            rsc.put("totalDistanceMetres", rscData.totalDistanceMetres);
            rsc.put("lastTimestampMs", rscData.lastTimestampMs);
            json.put("rsc", rsc);
        }

        if (cscData != null) {
            JSONObject csc = new JSONObject();
            csc.put("attempted", cscData.attempted);
            csc.put("timedOut", cscData.timedOut);
            csc.put("gotFirstNotification", cscData.gotFirstNotification);
            csc.put("featureBitmap", cscData.featureBitmap);
            // The same NaN-to-null rule as the RSC speeds applies here, with double fields.
            csc.put("crankRpm", Double.isNaN(cscData.crankRpm) ? JSONObject.NULL : cscData.crankRpm);
            csc.put("speedMps", Double.isNaN(cscData.speedMps) ? JSONObject.NULL : cscData.speedMps);
            csc.put("lastTimestampMs", cscData.lastTimestampMs);
            json.put("csc", csc);
        }

        if (cyclingPowerData != null) {
            JSONObject power = new JSONObject();
            power.put("attempted", cyclingPowerData.attempted);
            power.put("timedOut", cyclingPowerData.timedOut);
            power.put("featureBitmap", cyclingPowerData.featureBitmap);
            power.put("lastTimestampMs", cyclingPowerData.lastTimestampMs);
            json.put("cyclingPower", power);
        }

        // Events
        JSONArray eventArray = new JSONArray();
        // Events are written oldest first, keeping list order so that fromJson rebuilds the log in
        // the same sequence.
        for (DeviceRow e : events) {
            JSONObject entry = new JSONObject();
            // fromJson reads ts, type and msg back and passes them to the DeviceRow constructor in
            // the same positions that addEvent uses.
            entry.put("ts", e.rowId);
            entry.put("type", e.name);
            entry.put("msg", e.type);
            eventArray.put(entry);
        }
        json.put("events", eventArray);

        return json;
    }

    /**
     * Deserialise from JSONObject
     */
    @NonNull
    public static BleDevice fromJson(@NonNull JSONObject json) throws JSONException {
        // getString throws JSONException when mac is missing, so an object without it fails the
        // whole load; every other key is optional.
        BleDevice device = new BleDevice(json.getString("mac"));

        // Each fallback equals the field initializer, so a missing key leaves the field as a fresh
        // BleDevice would have it.
        device.advertisingName = json.optString("advertisingName", "");
        device.completeName = json.optString("completeName", "");
        device.manufacturer = json.optString("manufacturer", "");
        device.model = json.optString("model", "");
        device.serialNumber = json.optString("serialNumber", "");
        device.systemIdHex = json.optString("systemIdHex", "");
        device.firmwareRevision = json.optString("firmwareRevision", "");
        device.hardwareRevision = json.optString("hardwareRevision", "");
        device.softwareRevision = json.optString("softwareRevision", "");
        device.regulatoryCertCode = json.optInt("regulatoryCertCode", 0);
        device.pnpVendorIdSource = json.optInt("pnpVendorIdSource", -1);
        device.pnpVendorId = json.optInt("pnpVendorId", -1);
        device.pnpProductId = json.optInt("pnpProductId", -1);
        device.pnpProductVersion = json.optInt("pnpProductVersion", -1);
        device.appearance = json.optInt("appearance", -1);
        device.ppcpMinInterval = json.optInt("ppcpMinInterval", -1);
        device.ppcpMaxInterval = json.optInt("ppcpMaxInterval", -1);
        device.ppcpSlaveLatency = json.optInt("ppcpSlaveLatency", -1);
        device.ppcpSupervisionTimeout = json.optInt("ppcpSupervisionTimeout", -1);
        device.bodySensorLocation = json.optInt("bodySensorLocation", -1);
        device.plxFeatures = json.optInt("plxFeatures", -1);
        device.firstSeenMs = json.optLong("firstSeenMs", 0L);
        device.lastSeenMs = json.optLong("lastSeenMs", 0L);
        device.lastConnectedMs = json.optLong("lastConnectedMs", 0L);
        device.lastDisconnectedMs = json.optLong("lastDisconnectedMs", 0L);
        device.lastDisconnectStatus = json.optInt("lastDisconnectStatus", 0);
        device.lastAccessErrorStatus = json.optInt("lastAccessErrorStatus", 0);
        device.lastContactStatus = json.optInt("lastContactStatus", -1);
        device.lastContactStatusTimestampMs = json.optLong("lastContactStatusTimestampMs", 0L);
        device.bondState = json.optString("bondState", "NONE");
        device.mtu = json.optInt("mtu", 0);

        // Capabilities
        JSONObject caps = json.optJSONObject("capabilities");
        // Without a capabilities object, the device keeps the DeviceCapabilities created by its
        // field initializer.
        if (caps != null) {
            device.capabilities.hasHeartRateService = caps.optBoolean("hasHeartRateService", false);
            device.capabilities.hasHeartRateMeasurementChar = caps.optBoolean("hasHeartRateMeasurementChar", false);
            // Cleared before filling, so the list ends up holding exactly the stored entries in
            // stored order, whatever the constructor put there.
            device.capabilities.heartRateCharProperties.clear();
            JSONArray charProps = caps.optJSONArray("heartRateCharProperties");
            if (charProps != null) {
                for (int i = 0; i < charProps.length(); i++) {
                    device.capabilities.heartRateCharProperties.add(charProps.getString(i));
                }
            }
            device.capabilities.hasRrIntervals = caps.optBoolean("hasRrIntervals", false);
            device.capabilities.hasBatteryService = caps.optBoolean("hasBatteryService", false);
            device.capabilities.hasBatteryLevelChar = caps.optBoolean("hasBatteryLevelChar", false);
            device.capabilities.hasDeviceInformationService = caps.optBoolean("hasDeviceInformationService", false);
            device.capabilities.hasCompleteNameChar = caps.optBoolean("hasCompleteNameChar", false);
            device.capabilities.hasPlxService = caps.optBoolean("hasPlxService", false);
            device.capabilities.hasBodySensorLocationChar = caps.optBoolean("hasBodySensorLocationChar", false);
            device.capabilities.discoveryCompleted = caps.optBoolean("discoveryCompleted", false);
            device.capabilities.readsCompleted = caps.optBoolean("readsCompleted", false);
            // presentChars is rebuilt the same way.
            device.capabilities.presentChars.clear();
            JSONArray presentChars = caps.optJSONArray("presentChars");
            if (presentChars != null) {
                for (int i = 0; i < presentChars.length(); i++) {
                    device.capabilities.presentChars.add(presentChars.getString(i));
                }
            }
            // The map is rebuilt from scratch. A key whose value is not an array still gets an
            // entry, mapped to an empty set.
            device.capabilities.presentCharsByService.clear();

            JSONObject byService = caps.optJSONObject("presentCharsByService");
            if (byService != null) {
                Iterator<String> keys = byService.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONArray values = byService.optJSONArray(key);

                    // LinkedHashSet keeps array order and drops repeated names within one service.
                    var set = new LinkedHashSet<String>();
                    if (values != null) {
                        for (int i = 0; i < values.length(); i++)
                            set.add(values.getString(i));
                    }
                    device.capabilities.presentCharsByService.put(key, set);
                }
            }
        }

        // Live metrics
        device.lastHeartRate = json.optInt("lastHeartRate", 0);
        device.lastHeartRateTimestampMs = json.optLong("lastHeartRateTimestampMs", 0L);
        device.lastRrIntervalMs = json.optInt("lastRrIntervalMs", 0);
        device.lastRrTimestampMs = json.optLong("lastRrTimestampMs", 0L);
        // Battery falls back to -1, matching its field initializer, while the other readings fall
        // back to 0.
        device.lastBatteryLevel = json.optInt("lastBatteryLevel", -1);
        device.lastBatteryTimestampMs = json.optLong("lastBatteryTimestampMs", 0L);
        device.lastHrvRmssd = json.optDouble("lastHrvRmssd", 0.0);
        device.lastSpo2 = json.optInt("lastSpo2", 0);
        device.lastSpo2TimestampMs = json.optLong("lastSpo2TimestampMs", 0L);
        device.lastSpo2PulseRate = json.optInt("lastSpo2PulseRate", 0);

        // Sensor state — restore as nested objects
        JSONObject rscJson = json.optJSONObject("rsc");
        if (rscJson != null) {
            var rsc = new RscData();
            rsc.attempted = rscJson.optBoolean("attempted", false);
            rsc.timedOut = rscJson.optBoolean("timedOut", false);
            // A missing key gives -1, regardless of the RscData defaults.
            rsc.featureBitmap = rscJson.optInt("featureBitmap", -1);
            rsc.cadence = rscJson.optInt("cadence", -1);
            rsc.running = rscJson.optBoolean("running", false);
            rsc.contact = rscJson.optBoolean("contact", false);
            rsc.calibrating = rscJson.optBoolean("calibrating", false);
            // has plus isNull tells a real number apart from an absent or null value. Only the
            // absent or null case becomes NaN, matching how toJson writes NaN.
            rsc.speedMps = rscJson.has("speedMps") && !rscJson.isNull("speedMps")
                              ? (float) rscJson.optDouble("speedMps", 0.0) : Float.NaN;
            rsc.strideMetres = rscJson.has("strideMetres") && !rscJson.isNull("strideMetres")
                                 ? (float) rscJson.optDouble("strideMetres", 0.0) : Float.NaN;
            rsc.totalDistanceMetres = rscJson.optLong("totalDistanceMetres", -1L);
            rsc.lastTimestampMs = rscJson.optLong("lastTimestampMs", 0L);
            device.rscData = rsc;
        }

        JSONObject cscJson = json.optJSONObject("csc");
        if (cscJson != null) {
            var csc = new CscData();
            csc.attempted = cscJson.optBoolean("attempted", false);
            csc.timedOut = cscJson.optBoolean("timedOut", false);
            csc.gotFirstNotification = cscJson.optBoolean("gotFirstNotification", false);
            csc.featureBitmap = cscJson.optInt("featureBitmap", -1);
            // The same absent-or-null-to-NaN rule as the RSC speeds applies here.
            csc.crankRpm = cscJson.has("crankRpm") && !cscJson.isNull("crankRpm")
                             ? cscJson.optDouble("crankRpm", 0.0) : Double.NaN;
            csc.speedMps = cscJson.has("speedMps") && !cscJson.isNull("speedMps")
                             ? cscJson.optDouble("speedMps", 0.0) : Double.NaN;
            csc.lastTimestampMs = cscJson.optLong("lastTimestampMs", 0L);
            device.cscData = csc;
        }

        // Only four fields are restored; any other CyclingPowerState field keeps whatever its
        // constructor sets.
        JSONObject powerJson = json.optJSONObject("cyclingPower");
        if (powerJson != null) {
            var cp = new CyclingPowerState();
            cp.attempted = powerJson.optBoolean("attempted", false);
            cp.timedOut = powerJson.optBoolean("timedOut", false);
            cp.featureBitmap = powerJson.optInt("featureBitmap", -1);
            cp.lastTimestampMs = powerJson.optLong("lastTimestampMs", 0L);
            device.cyclingPowerData = cp;
        }

        // Events
        JSONArray eventArray = json.optJSONArray("events");
        if (eventArray != null) {
            for (int i = 0; i < eventArray.length(); i++) {
                // getJSONObject throws if an element is not an object, which aborts the whole
                // load.
                JSONObject entry = eventArray.getJSONObject(i);

                // A missing ts gives 0, and a missing type or msg gives an empty string.
                var event =
                        new DeviceRow(
                                entry.optLong("ts", 0L),
                                entry.optString("type", ""),
                                entry.optString("msg", ""));
                // Entries are appended without trimming, so more than 500 stored events stay in
                // memory until the next addEvent call.
                device.events.add(event);
            }
        }

        return device;
    }
}
