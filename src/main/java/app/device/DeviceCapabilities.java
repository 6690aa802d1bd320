package app.device;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * What service discovery and the first reads found on a BLE device. Stored inside BleDevice
 * ("capabilities" in its JSON). Characteristics are kept as short UUID strings, grouped by service.
 */
public final class DeviceCapabilities {
    public boolean hasHeartRateService;
    public boolean hasHeartRateMeasurementChar;
    public final LinkedHashSet<String> heartRateCharProperties = new LinkedHashSet<>();
    public boolean hasRrIntervals;
    public boolean hasBatteryService;
    public boolean hasBatteryLevelChar;
    public boolean hasDeviceInformationService;
    public boolean hasCompleteNameChar;
    public boolean hasPlxService;
    public boolean hasBodySensorLocationChar;
    public boolean discoveryCompleted;
    public boolean readsCompleted;
    /** Characteristics that can be read, as short UUIDs. */
    public final Set<String> presentChars = new LinkedHashSet<>();
    public final Map<String, Set<String>> presentCharsByService = new HashMap<>();
    /** The device info sheet's names for the same sets: characteristics by service, readable ones, and the 2A37 properties. */
    public final Map<String, Set<String>> characteristics = presentCharsByService;
    public final Set<String> advertised = presentChars;
    public final LinkedHashSet<String> advertisedServices = heartRateCharProperties;
}
