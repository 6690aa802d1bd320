package app.csv;

import app.callback.ResultCallback;
import app.database.DatabaseManager;
import app.data.HealthRepository;
import app.health.lambda.HealthConnectDevice;
import app.log.AppLogger;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Manages CSV import functionality for device and heart rate data. Supports automatic table detection
 * based on CSV headers and inserts data into respective database tables.
 */
public final class CsvImportManager {

    /**
     * Names are upper case. A header matches a set when it holds every name in it, and extra
     * columns are allowed.
     */
    public static final HashSet DEVICE_HEADERS = new HashSet<>();
    public static final HashSet HEART_RATE_HEADERS = new HashSet<>();
    public static final HashSet HRV_HEADERS = new HashSet<>();

    static {
        // Device table headers
        DEVICE_HEADERS.add("NAME");
        DEVICE_HEADERS.add("MANUFACTURER");
        DEVICE_HEADERS.add("MODEL");
        DEVICE_HEADERS.add("TYPE");
        DEVICE_HEADERS.add("PACKAGE_NAME");
        
        // Heart rate table headers
        HEART_RATE_HEADERS.add("TIMESTAMP");
        HEART_RATE_HEADERS.add("DEVICE_ID");
        HEART_RATE_HEADERS.add("HEART_RATE");

        // HRV table headers
        HRV_HEADERS.add("TIMESTAMP");
        HRV_HEADERS.add("DEVICE_ID");
        HRV_HEADERS.add("HRV_VALUE");
    }
    
    public ResultCallback callback;
    public final DatabaseManager database;

    /**
     * Constructor for CSV import manager.
     * 
     * @param dbtManager The PaiesqueDBManager instance for accessing repositories
     */
    public CsvImportManager(DatabaseManager dbtManager) {
        this.database = dbtManager;
    }

    /**
     * Parses a single CSV line, handling quoted fields and embedded commas.
     * 
     * @param line The CSV line to parse
     * @return Array of field values
     */
    public static String[] parseCsvLine(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder currentField = new StringBuilder();
        boolean inQuotes = false;

        // A quote is never kept as text. It only switches quoted mode, except that a doubled quote
        // inside a quoted field gives one quote. For example, a,"b,c","""" parses to a | b,c | ".
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);

            if (c == '"') {
                if (inQuotes && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    // Escaped quote within quoted field
                    currentField.append('"');
                    i++; // Skip next quote
                } else {
                    // Toggle quote state
                    inQuotes = !inQuotes;
                }
            } else if (c == ',' && !inQuotes) {
                // End of field
                fields.add(currentField.toString());
                currentField = new StringBuilder();
            } else {
                currentField.append(c);
            }
        }

        // Add last field
        fields.add(currentField.toString());

        return fields.toArray(new String[0]);
    }

    /**
     * Detects the table type from CSV headers.
     * 
     * @param headers Array of column headers from CSV first row
     * @return Table name if detected ("DEVICES", "HEART_RATE_SAMPLES", "HRV_SAMPLES"), null if unknown
     */
    public static String detectTableType(String[] headers) {
        HashSet headerSet = new HashSet<>();
        for (String header : headers) {
            // Locale.US keeps upper-casing independent of the device locale, e.g. the Turkish
            // dotted i.
            headerSet.add(header.trim().toUpperCase(Locale.US));
        }
        
        AppLogger.info("CsvImportManager", "Detecting table type from headers: " + headerSet);
        
        // Check for device table headers
        if (headerSet.containsAll(DEVICE_HEADERS)) {
            AppLogger.info("CsvImportManager", "Matched DEVICES table");
            return "DEVICES";
        }
        
        // Check for heart rate sample headers
        if (headerSet.containsAll(HEART_RATE_HEADERS)) {
            AppLogger.info("CsvImportManager", "Matched HEART_RATE_SAMPLES table");
            return "HEART_RATE_SAMPLES";
        }

        // Check for HRV sample headers
        if (headerSet.containsAll(HRV_HEADERS)) {
            AppLogger.info("CsvImportManager", "Matched HRV_SAMPLES table");
            return "HRV_SAMPLES";
        }
        
        AppLogger.error("CsvImportManager", "No table type matched");
        return null; // Unknown table
    }

    /**
     * Gets the CSV column value by column name, case-insensitive.
     * 
     * @param values Array of CSV values for current row
     * @param columnIndex Map of column name (uppercase) to index
     * @param columnName Column name to look up
     * @return Column value, or null if not found
     */
    public static String getColumnValue(String[] values, HashMap columnIndex, String columnName) {
        // Returns null for an unknown column, for an index past the row's end, and for a value
        // that is blank after trimming. For example, "  " gives null, so callers cannot tell a
        // missing value from an empty one.
        Integer index = (Integer) columnIndex.get(columnName.toUpperCase(Locale.US));
        if (index == null || index >= values.length) {
            return null;
        }
        String value = values[index].trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Builds a column index map from CSV headers.
     * 
     * @param headers Array of column headers
     * @return Map of column name (uppercase) to index
     */
    public static HashMap buildColumnIndex(String[] headers) {
        HashMap columnIndex = new HashMap<>();
        for (int i = 0; i < headers.length; i++) {
            // If a header name repeats, the later column wins because put overwrites the earlier
            // index.
            columnIndex.put(headers[i].trim().toUpperCase(Locale.US), i);
        }
        return columnIndex;
    }

    /**
     * Imports device data from CSV file into database.
     * 
     * @param reader BufferedReader positioned after the header line
     * @param headers Column headers from CSV
     * @return Number of devices successfully inserted
     * @throws Exception if repository not available
     */
    public final int importDevices(BufferedReader reader, String[] headers) throws Exception {
        HashMap columnIndex = buildColumnIndex(headers);
        HealthRepository deviceRepo = this.database.getDeviceRepository();
        
        if (deviceRepo == null) {
            throw new Exception("DeviceRepository not available");
        }

        String line;
        // Counts every line read, blank ones included, so logged row numbers match the file's line
        // numbers, with the header as row 1.
        int rowCount = 1; // The header was row 1
        int successCount = 0;
        int duplicateCount = 0;
        int invalidCount = 0;

        while ((line = reader.readLine()) != null) {
            rowCount++;
            if (line.trim().isEmpty()) continue;

            String[] values = parseCsvLine(line);
            // A row with the wrong column count is logged but left out of all three summary
            // counts.
            if (values.length != headers.length) {
                AppLogger.error("CsvImportManager", "Row " + rowCount + ": column count mismatch (expected " + headers.length + ", got " + values.length + ")");
                continue;
            }

            // Extract values using column names
            String manufacturer = getColumnValue(values, columnIndex, "MANUFACTURER");
            String model = getColumnValue(values, columnIndex, "MODEL");
            String name = getColumnValue(values, columnIndex, "NAME");
            String deviceTypeStr = getColumnValue(values, columnIndex, "TYPE");
            String packageName = getColumnValue(values, columnIndex, "PACKAGE_NAME");

            // Manufacturer and model are required because they are the key used to find an
            // existing device.
            if (manufacturer == null || manufacturer.isEmpty() || 
                model == null || model.isEmpty()) {
                AppLogger.error("CsvImportManager", "Row " + rowCount + ": missing manufacturer or model");
                invalidCount++;
                continue;
            }

            int deviceType;
            try {
                // A missing or non-numeric TYPE falls back to 0 and does not reject the row.
                deviceType = deviceTypeStr != null && !deviceTypeStr.isEmpty() 
                    ? Integer.parseInt(deviceTypeStr) : 0;
            } catch (NumberFormatException e) {
                AppLogger.error("CsvImportManager", "Row " + rowCount + ": invalid TYPE value: " + deviceTypeStr);
                deviceType = 0;
            }

            // Check if device already exists
            Long existingId = deviceRepo.findDeviceId(manufacturer, model);
            if (existingId != null) {
                AppLogger.info("CsvImportManager", "Row " + rowCount + ": device already exists - " +
                    manufacturer + " " + model + " (ID: " + existingId + ")");
                duplicateCount++;
                continue;
            }

            // Insert new device
            HealthConnectDevice device = new HealthConnectDevice(
                packageName != null ? packageName : "",
                manufacturer,
                model,
                deviceType);

            // The return value counts only newly inserted devices, not duplicates or invalid rows.
            long deviceId = deviceRepo.insertDevice(device);
            successCount++;
            AppLogger.debug("CsvImportManager", "Row " + rowCount + ": inserted device - " +
                manufacturer + " " + model + " (ID: " + deviceId + ")");
        }

        AppLogger.debug("CsvImportManager", "DEVICES import summary: " + successCount + " inserted, " + 
            duplicateCount + " skipped (existing), " + invalidCount + " skipped (missing fields)");
        return successCount;
    }

    /**
     * Imports heart rate samples from CSV file into database.
     * 
     * @param reader BufferedReader positioned after the header line
     * @param headers Column headers from CSV
     * @return Number of heart rate samples successfully inserted
     * @throws Exception if repository not available
     */
    public final int importHeartRateSamples(BufferedReader reader, String[] headers) throws Exception {
        HashMap columnIndex = buildColumnIndex(headers);
        HealthRepository heartRepo;
        // If the database is not ready, this is handled like a missing repository and the import
        // throws.
        if (!this.database.isReady()) {
            AppLogger.warn("PaiesqueDBManager", "Database not ready for HeartRateRepository");
            heartRepo = null;
        } else {
            heartRepo = (HealthRepository) this.database.heartRateRepository;
        }
        
        if (heartRepo == null) {
            throw new Exception("HeartRateRepository not available");
        }

        String line;
        // Collect all samples grouped by device
        HashMap<Long, List<Object[]>> samplesByDevice = new HashMap<>();
        HashMap minTimestampByDevice = new HashMap<>();
        int processedRows = 0;

        while ((line = reader.readLine()) != null) {
            if (line.trim().isEmpty()) continue;

            String[] values = parseCsvLine(line);
            // Unlike the device import, malformed rows here are dropped without logging.
            if (values.length != headers.length) {
                continue;
            }

            try {
                String timestampStr = getColumnValue(values, columnIndex, "TIMESTAMP");
                String deviceIdStr = getColumnValue(values, columnIndex, "DEVICE_ID");
                String heartRateStr = getColumnValue(values, columnIndex, "HEART_RATE");

                if (timestampStr == null || deviceIdStr == null || heartRateStr == null) {
                    continue;
                }

                // A decimal such as "72.5" or a number outside the long or int range throws
                // NumberFormatException. The catch below skips that row.
                long timestamp = Long.parseLong(timestampStr);
                long deviceId = Long.parseLong(deviceIdStr);
                int heartRate = Integer.parseInt(heartRateStr);

                // The range is 30 to 250 inclusive. For example, 29 and 251 are dropped, while 30
                // and 250 are kept.
                if (heartRate < 30 || heartRate > 250) {
                    continue;
                }

                // Group by device
                if (!samplesByDevice.containsKey(deviceId)) {
                    samplesByDevice.put(deviceId, new ArrayList<>());
                }
                samplesByDevice.get(deviceId).add(new Object[]{timestamp, deviceId, heartRate});
                processedRows++;

            } catch (NumberFormatException e) {
                AppLogger.info("CsvImportManager", "Skipping invalid row: " + e.getMessage());
                continue;
            }
        }

        // If no row was valid, this returns 0 without calling the repository.
        if (samplesByDevice.isEmpty()) {
            return 0;
        }
        
        // The whole file is read before this single insert call, so memory grows with the file
        // size.
        int saved = heartRepo.insertHeartRateSamples(samplesByDevice, minTimestampByDevice);
        AppLogger.debug("CsvImportManager", "HEART_RATE_SAMPLES import: " + saved + " inserted from " + processedRows + " valid rows");
        
        return saved;
    }

    /**
     * Imports HRV samples from CSV file into database.
     * 
     * @param reader BufferedReader positioned after the header line
     * @param headers Column headers from CSV
     * @return Number of HRV samples successfully inserted
     * @throws Exception if repository not available
     */
    public final int importHrvSamples(BufferedReader reader, String[] headers) throws Exception {
        HashMap columnIndex = buildColumnIndex(headers);
        HealthRepository hrvRepo;
        if (!this.database.isReady()) {
            AppLogger.warn("PaiesqueDBManager", "Database not ready for HrvRepository");
            hrvRepo = null;
        } else {
            hrvRepo = (HealthRepository) this.database.stressRepository;
        }

        if (hrvRepo == null) {
            throw new Exception("HrvRepository not available");
        }

        String line;
        // Collect all samples grouped by device
        HashMap<Long, List<Object[]>> samplesByDevice = new HashMap<>();
        HashMap minTimestampByDevice = new HashMap<>();
        int processedRows = 0;

        while ((line = reader.readLine()) != null) {
            if (line.trim().isEmpty()) continue;

            String[] values = parseCsvLine(line);
            if (values.length != headers.length) {
                continue;
            }

            try {
                String timestampStr = getColumnValue(values, columnIndex, "TIMESTAMP");
                String deviceIdStr = getColumnValue(values, columnIndex, "DEVICE_ID");
                String hrvStr = getColumnValue(values, columnIndex, "HRV_VALUE");

                if (timestampStr == null || deviceIdStr == null || hrvStr == null) {
                    continue;
                }

                long timestamp = Long.parseLong(timestampStr);
                long deviceId = Long.parseLong(deviceIdStr);
                // HRV must be a whole number. A value like "45.3" fails to parse and the row is
                // skipped.
                int hrvValue = Integer.parseInt(hrvStr);

                // The range is 0 to 200 inclusive.
                if (hrvValue < 0 || hrvValue > 200) {
                    continue;
                }

                // Group by device
                if (!samplesByDevice.containsKey(deviceId)) {
                    samplesByDevice.put(deviceId, new ArrayList<>());
                }
                samplesByDevice.get(deviceId).add(new Object[]{timestamp, deviceId, hrvValue});
                processedRows++;

            } catch (NumberFormatException e) {
                AppLogger.info("CsvImportManager", "Skipping invalid row: " + e.getMessage());
                continue;
            }
        }

        if (samplesByDevice.isEmpty()) {
            return 0;
        }
        
        // The return value is what the repository reports as inserted, which can differ from
        // processedRows.
        int saved = hrvRepo.insertHrvSamples(samplesByDevice, minTimestampByDevice);
        AppLogger.debug("CsvImportManager", "HRV_SAMPLES import: " + saved + " inserted from " + processedRows + " valid rows");

        return saved;
    }

    /**
     * Resets all device timestamps in the timestamp tables to force scheduled tasks to recalculate,
     * and resets the Health Connect sync checkpoint.
     */
    public final void resetTimestamps() {
        // Get device mapping to find all device IDs
        HealthRepository deviceRepo = this.database.getDeviceRepository();
        if (deviceRepo == null) {
            AppLogger.warn("CsvImportManager", "Cannot reset timestamps - DeviceRepository not available");
            // Returning here also skips the sync checkpoint reset below.
            return;
        }
        HashMap deviceIdMap = deviceRepo.loadDeviceIdentifiers();

        // Get timestamp repository to reset timestamps
        HealthRepository timestampRepo = database.getTimestampRepository();
        if (timestampRepo != null) {
            // Reset timestamps for all real device IDs in the database
            for (Long deviceId : (Collection<Long>) deviceIdMap.values()) {
                timestampRepo.resetTimestamp("trimp", deviceId.intValue());
                timestampRepo.resetTimestamp("rhr", deviceId.intValue());
                timestampRepo.resetTimestamp("hrv", deviceId.intValue());
            }
            
            // Also reset the merged device (-1)
            timestampRepo.resetTimestamp("trimp", -1);
            timestampRepo.resetTimestamp("rhr", -1);
            timestampRepo.resetTimestamp("hrv", -1);
            
            AppLogger.info("CsvImportManager", "Reset timestamp tables for " + deviceIdMap.size() + " devices and merged device");
        } else {
            // Without a timestamp repository, the sync checkpoint is still reset below.
            AppLogger.warn("CsvImportManager", "TimestampRepository not available");
        }

        // Reset Health Connect sync checkpoint so next sync is a full import
        try {
            // The checkpoint is stored as the string "0". A failure is only logged, so this step
            // never throws to the caller.
            this.database.saveSetting("health_connect_last_sync", "0", "string", "general");
            AppLogger.info("CsvImportManager", "Reset Health Connect sync checkpoint to force full sync");
        } catch (Exception e) {
            AppLogger.error("CsvImportManager", "Failed to reset Health Connect sync checkpoint", e);
        }
    }
}
