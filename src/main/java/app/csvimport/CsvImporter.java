/*
 * Reads CSV text into the app database in one of four layouts, which detectFormat picks from the
 * header: device definitions, heart-rate samples, HRV samples, or recording rows that carry a
 * device display name with each heart-rate reading. Each import method takes the header columns
 * separately and treats every further line from the reader as data. It splits each line with
 * splitCsvLine and reads cells by name through the map from buildColumnIndex and getColumnValue.
 * Sample rows are range-checked, tied to a positive device id, grouped per device and handed to
 * the repositories' batch inserts; rows that fail a check are counted as skipped rather than
 * ending the import. resetTimestamps clears per-device timestamp entries for three metrics, and
 * activityHost, when set, receives progress text during the heart-rate and HRV imports.
 */
package app.csvimport;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.ContentHelper;
import app.core.RecordStore;
import app.core.SettingsStore;
import app.log.AppLogger;
import app.log.PerfTrace;
import app.share.DeviceNameResolver;
import app.share.HealthMetricsStore;
import app.trends.DataManager;
import app.trends.PaiesqueDbManager;
import app.util.StringJoiner;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.cydarel.paiesque.MainActivity;

/**
 * Imports CSV files into the Paiesque database.
 */
public final class CsvImporter {
    /**
     * Required header columns for each layout, filled once in the static block and stored
     * uppercase because detectFormat compares them against trimmed, US-locale uppercased header
     * names.
     */
    public static final HashSet deviceColumns = new HashSet();
    public static final HashSet heartRateColumns;
    public static final HashSet hrvColumns;
    /**
     * Application context, used to build a DeviceNameResolver for each imported device row.
     */
    public final Context appContext;
    /**
     * Optional and public; while null, the sample imports run without progress messages. When set,
     * its extra must be a MainActivity, because it is cast to one after each full batch.
     */
    public ContentHelper activityHost;
    public final PaiesqueDbManager repositories;

    static {
        deviceColumns.add("NAME");
        deviceColumns.add("MANUFACTURER");
        deviceColumns.add("MODEL");
        deviceColumns.add("TYPE");
        deviceColumns.add("PACKAGE_NAME");
        heartRateColumns = new HashSet();
        heartRateColumns.add("TIMESTAMP");
        heartRateColumns.add("DEVICE_ID");
        heartRateColumns.add("HEART_RATE");
        hrvColumns = new HashSet();
        hrvColumns.add("TIMESTAMP");
        hrvColumns.add("DEVICE_ID");
        hrvColumns.add("HRV_VALUE");
    }

    /**
     * Reset the timestamp tables of all devices and of the merged device.
     */
    public final void resetTimestamps() {
        PaiesqueDbManager dbManager = this.repositories;
        SettingsStore deviceRepo = dbManager.getDeviceRepository();
        // Without a device repository the method returns here, so nothing is reset, not even the
        // merged device.
        if (deviceRepo == null) {
            AppLogger.error("CsvImportManager", "Cannot reset timestamps - DeviceRepository not available");
            return;
        }

        HashMap deviceIds = new HashMap();
        try {
            // Ids are keyed by id, so devices sharing a name each keep their own entry and are all
            // reset below.
            Cursor cursor = ((SQLiteDatabase) deviceRepo.store).rawQuery("SELECT NAME, _id FROM devices", (String[]) null);
            try {
                while (cursor.moveToNext()) {
                    deviceIds.put(Long.valueOf(cursor.getLong(1)), Long.valueOf(cursor.getLong(1)));
                }
            } catch (Throwable e) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable suppressed) {
                        e.addSuppressed(suppressed);
                    }
                }
                throw e;
            }
            // Closes the cursor on the normal path; the catch above handles only the exceptional
            // one.
            cursor.close();
        } catch (Exception e) {
            AppLogger.error("DeviceRepository", "Error loading device identifiers", e);
        }

        DataManager timestampRepo = dbManager.getTimestampRepository();
        if (timestampRepo != null) {
            Iterator it = deviceIds.values().iterator();
            while (it.hasNext()) {
                // Each id is narrowed with intValue to the int form that resetTimestamp is called
                // with here.
                int deviceId = ((Long) it.next()).intValue();
                // Each device gets the same three metric keys, trimp, rhr and hrv, as the merged
                // device does below.
                timestampRepo.resetTimestamp(deviceId, "trimp");
                timestampRepo.resetTimestamp(deviceId, "rhr");
                timestampRepo.resetTimestamp(deviceId, "hrv");
            }
            // Reset for merged device (-1)
            timestampRepo.resetTimestamp(-1, "trimp");
            timestampRepo.resetTimestamp(-1, "rhr");
            timestampRepo.resetTimestamp(-1, "hrv");

            // The logged count is the number of distinct ids read and does not include the merged
            // device.
            AppLogger.debug("CsvImportManager", "Reset timestamp tables for " + deviceIds.size() + " devices and merged device");
        } else {
            AppLogger.error("CsvImportManager", "TimestampRepository not available");
        }
    }

    /**
     * Initialize the CSV import manager.
     */
    public CsvImporter(PaiesqueDbManager dbManager, Context context) {
        this.repositories = dbManager;
        // getApplicationContext keeps the application-wide context rather than the caller's, which
        // may be a shorter-lived one such as an activity.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Detect CSV file format based on header columns.
     *
     * @param headerColumns Array of column names from CSV header
     * @return Format identifier or null if unknown
     */
    public static String detectFormat(String[] headerColumns) {
        // Header names are trimmed and uppercased with Locale.US, so "Heart_Rate " and
        // "HEART_RATE" match. Extra columns never prevent a match, because only containment is
        // tested.
        HashSet columnSet = new HashSet();
        for (String column : headerColumns) {
            columnSet.add(column.trim().toUpperCase(Locale.US));
        }
        // The checks run in this order and the first full match wins. DEVICES is chosen whenever
        // its five columns are present, and a header holding TIMESTAMP, DEVICE_ID, HEART_RATE and
        // HRV_VALUE is reported as HEART_RATE_SAMPLES.
        if (columnSet.containsAll(deviceColumns)) {
            return "DEVICES";
        }
        if (columnSet.containsAll(heartRateColumns)) {
            return "HEART_RATE_SAMPLES";
        }
        if (columnSet.containsAll(hrvColumns)) {
            return "HRV_SAMPLES";
        }
        // RECORDING_CSV is reached only when DEVICE_ID is absent, since the heart-rate set would
        // otherwise have matched already; for example "timestamp,heart_rate,device_display_name"
        // lands here.
        if (!columnSet.contains("TIMESTAMP") || !columnSet.contains("HEART_RATE") || !columnSet.contains("DEVICE_DISPLAY_NAME")) {
            return null;
        }
        return "RECORDING_CSV";
    }

    /**
     * Get value from CSV row by column name with case-insensitive matching.
     *
     * @param values Array of column values
     * @param columnIndex Map of column names to indices
     * @param columnName Column name to retrieve
     * @return Column value or null if not found
     */
    public static String getColumnValue(String[] values, HashMap columnIndex, String columnName) {
        // The requested name is uppercased to meet the keys that buildColumnIndex stores, so
        // lookups ignore case as long as the map came from it. A column missing from the map
        // yields null.
        Integer index = (Integer) columnIndex.get(columnName.toUpperCase(Locale.US));
        // A row shorter than the header returns null for its missing trailing columns instead of
        // throwing.
        if (index != null && index.intValue() < values.length) {
            String trimmed = values[index.intValue()].trim();
            // Empty or whitespace-only cells are reported as null, the same as a missing column,
            // so callers need only a null check.
            if (!trimmed.isEmpty()) {
                return trimmed;
            }
        }
        return null;
    }

    /**
     * Build column name to index mapping from header row.
     *
     * @param headerColumns Array of column names from CSV header
     * @return Map of uppercase column names to their indices
     */
    public static HashMap buildColumnIndex(String[] headerColumns) {
        HashMap index = new HashMap();
        for (int i = 0; i < headerColumns.length; i++) {
            // When two header names differ only in case or surrounding spaces, put overwrites and
            // the later column's index wins; for the header "hr,HR " the key HR maps to 1.
            index.put(headerColumns[i].trim().toUpperCase(Locale.US), Integer.valueOf(i));
        }
        return index;
    }

    /**
     * Parse a CSV line with full quote handling.
     * Handles quoted fields, escaped quotes, and commas within quotes.
     *
     * @param line CSV line to parse
     * @return Array of parsed field values
     */
    public static String[] splitCsvLine(String line) {
        // Works on one physical line at a time, so a quoted field holding a line break arrives
        // split across two calls. Quote characters are dropped wherever they appear in a field, so
        // ab"c,d"e gives the single field abc,de.
        ArrayList fields = new ArrayList();
        StringBuilder currentField = new StringBuilder();
        boolean inQuotes = false;

        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);

            // Inside quotes, a doubled quote stands for one literal quote. Tracing the field """":
            // the first quote opens, the next two are appended as one quote character, and the
            // last closes, so the field is a single quote character.
            if (c == '"') {
                // Check for escaped quote (two consecutive quotes)
                if (inQuotes && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    // Add a single quote character to the field
                    currentField.append('"');
                    i++; // Skip the next quote
                } else {
                    // Toggle quote state
                    inQuotes = !inQuotes;
                }
            } else if (c == ',' && !inQuotes) {
                // End of field when not in quotes
                fields.add(currentField.toString());
                // Each field gets a fresh builder. An unclosed quote keeps every later comma
                // inside the current field up to the end of the line.
                currentField = new StringBuilder();
            } else {
                // Add character to current field
                currentField.append(c);
            }

            i++;
        }

        // Add the last field
        fields.add(currentField.toString());

        // Because the final field is added unconditionally, an empty line yields one empty field,
        // a trailing comma yields a trailing empty field, and n commas outside quotes always give
        // n+1 fields.
        return (String[]) fields.toArray(new String[0]);
    }

    /**
     * Import RECORDING_CSV format (timestamp-based heart rate data).
     * @return Number of samples inserted
     */
    public final int importRecordings(BufferedReader reader, String[] col) throws Exception {
        // The header arrives as col, and every line the reader still yields is treated as data.
        HashMap columnIndex = buildColumnIndex(col);

        PaiesqueDbManager dbManager = this.repositories;
        HealthMetricsStore hrRepo = dbManager.getHeartRateRepository();
        if (hrRepo == null) {
            throw new Exception("HeartRateRepository not available");
        }

        SettingsStore deviceRepo = dbManager.getDeviceRepository();
        if (deviceRepo == null) {
            throw new Exception("DeviceRepository not available");
        }

        int inserted = 0;
        int skipped = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            // Blank or whitespace-only lines are ignored and do not count as skipped.
            if (!line.trim().isEmpty()) {
                String[] values = splitCsvLine(line);
                try {
                    String timestampStr = getColumnValue(values, columnIndex, "TIMESTAMP");
                    String heartRateStr = getColumnValue(values, columnIndex, "HEART_RATE");
                    String deviceDisplayName = getColumnValue(values, columnIndex, "DEVICE_DISPLAY_NAME");
                    String manufacturer = getColumnValue(values, columnIndex, "DEVICE_MANUFACTURER");
                    String model = getColumnValue(values, columnIndex, "DEVICE_MODEL");

                    // A missing or empty TIMESTAMP or HEART_RATE counts as skipped. The device
                    // columns may all be empty, in which case they are passed on as null.
                    if (timestampStr != null && heartRateStr != null) {
                        // Both values must be plain integers; "72.5" or "1.7e12" throws
                        // NumberFormatException and the row is counted as skipped in the catch
                        // below.
                        long timestamp = Long.parseLong(timestampStr);
                        int heartRate = Integer.parseInt(heartRateStr);
                        // Accepted heart rates run from 30 to 250 inclusive, so 30 and 250 pass
                        // and 29 is skipped.
                        if (heartRate < 30 || heartRate > 250) {
                            skipped++;
                        } else {
                            // The device is looked up or created for every accepted row before its
                            // sample is stored, and only a positive id is used.
                            long deviceId = deviceRepo.getOrCreateDevice(deviceDisplayName, manufacturer, model, null, 0);
                            if (deviceId > 0) {
                                Object[] sampleData = {Long.valueOf(timestamp), Long.valueOf(deviceId), Integer.valueOf(heartRate)};
                                // Each accepted row is stored with its own insertHeartRateBatch
                                // call, built from a fresh one-device map and a fresh empty second
                                // map. Nothing is batched across rows, and the result is the sum
                                // of the per-row counts.
                                HashMap samplesByDevice = new HashMap();
                                ((List) samplesByDevice.computeIfAbsent(Long.valueOf(deviceId), k -> new ArrayList())).add(sampleData);
                                inserted += hrRepo.insertHeartRateBatch(samplesByDevice, new HashMap());
                            } else {
                                skipped++;
                            }
                        }
                    } else {
                        skipped++;
                    }
                } catch (NumberFormatException e) {
                    skipped++;
                }
            }
        }

        AppLogger.info("CsvImportManager", StringJoiner.concat("Recording CSV import: ", inserted, " inserted, ", skipped, " skipped"));
        return inserted;
    }

    /**
     * Import DEVICES format (device definitions only, no timestamps).
     * @return Number of devices inserted
     */
    public final int importDevices(BufferedReader reader, String[] col) throws Exception {
        int inserted = 0;
        int skippedExisting = 0;
        int skippedMissing = 0;
        HashMap columnIndex = buildColumnIndex(col);

        SettingsStore deviceRepo = this.repositories.getDeviceRepository();
        if (deviceRepo == null) {
            throw new Exception("DeviceRepository not available");
        }

        String line;
        // rowIndex is raised before each line read, blank ones included, so the first data line is
        // reported as row 2. That matches its position in the file when the header is row 1.
        int rowIndex = 1; // Row 1 is the header
        while ((line = reader.readLine()) != null) {
            rowIndex++;
            if (line.trim().isEmpty()) continue;

            String[] values = splitCsvLine(line);
            // Unlike the sample imports, a device row must have exactly as many cells as the
            // header. A row with too few or too many is skipped with a warning and is counted in
            // none of the totals.
            if (values.length != col.length) {
                AppLogger.warn("CsvImportManager", StringJoiner.numberToBuilder(rowIndex, "Row ", ": column count mismatch (expected ")
                        .append(col.length).append(", got ").append(values.length).append(")").toString());
                continue;
            }

            String name = getColumnValue(values, columnIndex, "NAME");
            String manufacturer = getColumnValue(values, columnIndex, "MANUFACTURER");
            String model = getColumnValue(values, columnIndex, "MODEL");
            String typeStr = getColumnValue(values, columnIndex, "TYPE");
            String packageName = getColumnValue(values, columnIndex, "PACKAGE_NAME");

            // Only manufacturer and model are required; name, type and package name may be null.
            if (manufacturer == null || manufacturer.isEmpty() || model == null || model.isEmpty()) {
                AppLogger.warn("CsvImportManager", "Row " + rowIndex + ": missing manufacturer or model");
                skippedMissing++;
                continue;
            }

            int type = 0;
            try {
                // An invalid TYPE only logs a warning and leaves type at 0; the row is still
                // imported.
                if (typeStr != null && !typeStr.isEmpty()) {
                    type = Integer.parseInt(typeStr);
                }
            } catch (NumberFormatException e) {
                AppLogger.warn("CsvImportManager", "Row " + rowIndex + ": invalid TYPE value: " + typeStr);
            }

            // A new resolver is built for each row from the application context, and the display
            // name it returns is the key used for the existence check.
            DeviceNameResolver resolver = new DeviceNameResolver(this.appContext);
            String displayName = resolver.resolveDeviceName(name, manufacturer, model, packageName);
            // existingId is read before getOrCreateDevice, so it reflects the table as it stood
            // before this row was saved.
            Long existingId = ((RecordStore) deviceRepo.holder).findDeviceId(displayName);
            long deviceId = deviceRepo.getOrCreateDevice(name, manufacturer, model, packageName, type);
            // A non-positive id is counted with the existing devices, not with the missing-field
            // skips.
            if (deviceId <= 0) {
                AppLogger.warn("CsvImportManager", "Row " + rowIndex + ": could not create device");
                skippedExisting++;
                continue;
            }

            // Counting rule: a row counts as inserted only when no device is found under the
            // resolved display name. Any match, with this id or another, counts as existing. The
            // lookup ran before the save, which has already happened either way.
            if (existingId != null && existingId.longValue() != deviceId) {
                skippedExisting++;
            } else {
                if (existingId == null) {
                    inserted++;
                } else {
                    skippedExisting++;
                }
                // Logged only when no other device already holds the resolved display name.
                AppLogger.info("CsvImportManager", "Row " + rowIndex + ": device " + displayName + " ID=" + deviceId);
            }
        }

        StringBuilder summary = StringJoiner.concatToBuilder("DEVICES import summary: ", inserted, " inserted, ", skippedExisting, " skipped (existing), ");
        AppLogger.info("CsvImportManager", summary.append(skippedMissing).append(" skipped (missing fields)").toString());
        // Only newly created devices count toward the return value; rows that match existing
        // devices add nothing to it.
        return inserted;
    }

    /**
     * Import HEART_RATE_SAMPLES format (raw heart rate data).
     * @return Number of heart rate records inserted
     */
    public final int importHeartRates(BufferedReader reader, String[] col) throws Exception {
        HashMap columnIndex = buildColumnIndex(col);

        PaiesqueDbManager dbManager = this.repositories;
        HealthMetricsStore hrRepo = dbManager.getHeartRateRepository();
        SettingsStore deviceRepo = dbManager.getDeviceRepository();
        if (hrRepo == null) throw new Exception("HeartRateRepository not available");
        if (deviceRepo == null) throw new Exception("DeviceRepository not available");

        int flushCount = 0;
        int skipped = 0;
        int totalInserted = 0;
        // Samples are flushed once 5000 accepted rows have been gathered across all devices
        // together, not per device. For 12,000 accepted rows the loop flushes at 5000 and 10000,
        // and the final flush after the loop stores the remaining 2000.
        int batchSize = 5000;

        HashMap samplesByDevice = new HashMap();
        // This map is passed with every batch and cleared along with it, so whatever the
        // repository leaves in it does not carry into the next batch.
        HashMap lastDeletedDateByDevice = new HashMap();
        PerfTrace perf = new PerfTrace("CSV_Import_HR");
        perf.mark("Start reading");

        String line;
        while ((line = reader.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                String[] values = splitCsvLine(line);
                try {
                    String timestampStr = getColumnValue(values, columnIndex, "TIMESTAMP");
                    String heartRateStr = getColumnValue(values, columnIndex, "HEART_RATE");
                    if (timestampStr != null && heartRateStr != null) {
                        long timestamp = Long.parseLong(timestampStr);
                        int heartRate = Integer.parseInt(heartRateStr);

                        if (heartRate < 30 || heartRate > 250) {
                            skipped++;
                        } else {
                            long deviceId = -1;
                            // When the header has both DEVICE_MANUFACTURER and DEVICE_MODEL, they
                            // decide the device even if DEVICE_ID is also present. Their cells may
                            // be empty and are then passed as null.
                            if (columnIndex.containsKey("DEVICE_MANUFACTURER") && columnIndex.containsKey("DEVICE_MODEL")) {
                                String manufacturer = getColumnValue(values, columnIndex, "DEVICE_MANUFACTURER");
                                String model = getColumnValue(values, columnIndex, "DEVICE_MODEL");
                                deviceId = deviceRepo.getOrCreateDevice(null, manufacturer, model, null, 0);
                            } else if (columnIndex.containsKey("DEVICE_ID")) {
                                String deviceIdStr = getColumnValue(values, columnIndex, "DEVICE_ID");
                                if (deviceIdStr != null) {
                                    // A DEVICE_ID value is used as given, without checking the
                                    // devices table. A non-numeric value throws
                                    // NumberFormatException, and the row is skipped.
                                    deviceId = Long.parseLong(deviceIdStr);
                                }
                            }

                            // A row with no usable device column keeps -1 and is skipped, as is
                            // one whose id is zero or below.
                            if (deviceId > 0) {
                                Object[] sampleData = {Long.valueOf(timestamp), Long.valueOf(deviceId), Integer.valueOf(heartRate)};
                                ((List) samplesByDevice.computeIfAbsent(Long.valueOf(deviceId), k -> new ArrayList())).add(sampleData);
                                // Counts samples held in the map since the last flush, across all
                                // devices.
                                flushCount++;

                                if (flushCount >= batchSize) {
                                    long flushStart = System.currentTimeMillis();
                                    int batchInserted = hrRepo.insertHeartRateBatch(samplesByDevice, lastDeletedDateByDevice);
                                    totalInserted += batchInserted;
                                    long flushTime = System.currentTimeMillis() - flushStart;
                                    perf.mark("Batch insert: " + flushCount + " records in " + flushTime + "ms (total " + totalInserted + ")");
                                    // The sample map, the second map and the counter are reset
                                    // together after each flush, so the next batch starts empty.
                                    samplesByDevice.clear();
                                    lastDeletedDateByDevice.clear();
                                    flushCount = 0;

                                    ContentHelper host = this.activityHost;
                                    // Progress text is sent only after full batches; the final
                                    // partial batch sends none.
                                    if (host != null) {
                                        String msg = "Imported " + totalInserted + " heart rate records...";
                                        ((MainActivity) host.extra).dataManager.updateWorkingProgress(0, 0, "Importing CSV file \u00b7 " + msg);
                                    }
                                }
                            } else {
                                skipped++;
                            }
                        }
                    } else {
                        skipped++;
                    }
                } catch (NumberFormatException e) {
                    skipped++;
                }
            }
        }

        // Stores the samples left after the last full batch. This step is passed over when the
        // accepted count was an exact multiple of 5000 or when nothing was accepted.
        if (flushCount > 0) {
            int remaining = hrRepo.insertHeartRateBatch(samplesByDevice, lastDeletedDateByDevice);
            totalInserted += remaining;
            perf.mark("Final batch insert: " + flushCount + " records");
        }

        perf.mark("Total inserted: " + totalInserted + ", skipped: " + skipped);
        // Closes the trace after the summary mark, so it is the last mark recorded.
        perf.end();
        AppLogger.info("CsvImportManager", StringJoiner.concat("HEART_RATE_SAMPLES import: ", totalInserted, " inserted (", skipped, " skipped)"));
        return totalInserted;
    }

    /**
     * Import HRV_SAMPLES format (heart rate variability data).
     * @return Number of HRV records inserted
     */
    public final int importHrv(BufferedReader reader, String[] col) throws Exception {
        HashMap columnIndex = buildColumnIndex(col);

        PaiesqueDbManager dbManager = this.repositories;
        HealthMetricsStore hrvRepo;
        // The HRV store is taken only from a ready database manager. When the manager is not
        // ready, the store stays null and the import throws below before reading any line.
        if (!dbManager.isReady()) {
            AppLogger.error("PaiesqueDBManager", "Database not ready for HrvRepository");
            hrvRepo = null;
        } else {
            hrvRepo = dbManager.stressRepository;
        }
        SettingsStore deviceRepo = dbManager.getDeviceRepository();
        if (hrvRepo == null) throw new Exception("HrvRepository not available");
        if (deviceRepo == null) throw new Exception("DeviceRepository not available");

        int flushCount = 0;
        int skipped = 0;
        int totalInserted = 0;
        int batchSize = 5000;

        HashMap samplesByDevice = new HashMap();
        HashMap lastDeletedDateByDevice = new HashMap();
        PerfTrace perf = new PerfTrace("CSV_Import_HRV");
        perf.mark("Start reading");

        String line;
        while ((line = reader.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                String[] values = splitCsvLine(line);
                try {
                    String timestampStr = getColumnValue(values, columnIndex, "TIMESTAMP");
                    String hrvStr = getColumnValue(values, columnIndex, "HRV_VALUE");
                    if (timestampStr != null && hrvStr != null) {
                        long timestamp = Long.parseLong(timestampStr);
                        // HRV values must be whole numbers; "45.5" fails to parse and the row is
                        // skipped.
                        int hrvValue = Integer.parseInt(hrvStr);

                        // Accepted HRV values run from 0 to 200 inclusive, so 0 and 200 pass and
                        // 201 is skipped.
                        if (hrvValue < 0 || hrvValue > 200) {
                            skipped++;
                        } else {
                            long deviceId = -1;
                            // The same device precedence as the heart-rate import applies:
                            // manufacturer and model first, then DEVICE_ID, otherwise -1.
                            if (columnIndex.containsKey("DEVICE_MANUFACTURER") && columnIndex.containsKey("DEVICE_MODEL")) {
                                String manufacturer = getColumnValue(values, columnIndex, "DEVICE_MANUFACTURER");
                                String model = getColumnValue(values, columnIndex, "DEVICE_MODEL");
                                deviceId = deviceRepo.getOrCreateDevice(null, manufacturer, model, null, 0);
                            } else if (columnIndex.containsKey("DEVICE_ID")) {
                                String deviceIdStr = getColumnValue(values, columnIndex, "DEVICE_ID");
                                if (deviceIdStr != null) {
                                    deviceId = Long.parseLong(deviceIdStr);
                                }
                            }

                            if (deviceId > 0) {
                                Object[] sampleData = {Long.valueOf(timestamp), Long.valueOf(deviceId), Integer.valueOf(hrvValue)};
                                ((List) samplesByDevice.computeIfAbsent(Long.valueOf(deviceId), k -> new ArrayList())).add(sampleData);
                                flushCount++;

                                // The same 5000-sample flush rule as the heart-rate import
                                // applies, counted across all devices, with the second map cleared
                                // at each flush.
                                if (flushCount >= batchSize) {
                                    long flushStart = System.currentTimeMillis();
                                    int batchInserted = hrvRepo.insertHrvBatch(samplesByDevice, lastDeletedDateByDevice);
                                    totalInserted += batchInserted;
                                    long flushTime = System.currentTimeMillis() - flushStart;
                                    perf.mark("Batch insert: " + flushCount + " records in " + flushTime + "ms (total " + totalInserted + ")");
                                    samplesByDevice.clear();
                                    lastDeletedDateByDevice.clear();
                                    flushCount = 0;

                                    ContentHelper host = this.activityHost;
                                    if (host != null) {
                                        String msg = "Imported " + totalInserted + " HRV records...";
                                        ((MainActivity) host.extra).dataManager.updateWorkingProgress(0, 0, "Importing CSV file \u00b7 " + msg);
                                    }
                                }
                            } else {
                                skipped++;
                            }
                        }
                    } else {
                        skipped++;
                    }
                } catch (NumberFormatException e) {
                    skipped++;
                }
            }
        }

        // Stores any HRV samples left after the last full batch; nothing is stored here when the
        // accepted count was an exact multiple of 5000.
        if (flushCount > 0) {
            int remaining = hrvRepo.insertHrvBatch(samplesByDevice, lastDeletedDateByDevice);
            totalInserted += remaining;
            perf.mark("Final batch insert: " + flushCount + " records");
        }

        perf.mark("Total inserted: " + totalInserted + ", skipped: " + skipped);
        perf.end();
        AppLogger.info("CsvImportManager", StringJoiner.concat("HRV_SAMPLES import: ", totalInserted, " inserted (", skipped, " skipped)"));
        return totalInserted;
    }
}
