package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;

import sql.QueryTracer;

import app.data.HealthRepository;
import app.devices.DeviceInfo;
import app.device.db.DatabaseInitializer;
import app.log.AppLogger;
import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.EdgeTreatment;
import com.google.android.material.shape.RelativeCornerSize;
import com.google.android.material.shape.RoundedCornerTreatment;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Database manager for paiesque.db only
 */
public final class DatabaseManager {

	// Every field has two uses: as a shape builder the first four hold corner treatments,
	// the next four corner sizes and the last four edge treatments; as the database manager
	// they hold the connection, its path, the executor, the schema creator and the repositories.
	public Object database;
	public Object databasePath;
	public Object executor;
	public Object schemaCreator;
	public Object deviceRepository;
	public Object sampleRepository;
	public Object rhrRepository;
	public Object timestampRepository;
	public Object statsRepository;
	public Object heartRateRepository;
	public Object stressRepository;
	public Object activityRepository;

	private static final String TAG = "PaiesqueDBManager";

	/**
	 * Each field gets the shape default: default corner treatment, a zero absolute corner size and
	 * a plain edge treatment. As a database manager these objects are not null, so
	 * initRepositories leaves them in place.
	 */
	public DatabaseManager() {
		this.database = new RoundedCornerTreatment();
		this.databasePath = new RoundedCornerTreatment();
		this.executor = new RoundedCornerTreatment();
		this.schemaCreator = new RoundedCornerTreatment();
		this.deviceRepository = new AbsoluteCornerSize(0.0f);
		this.sampleRepository = new AbsoluteCornerSize(0.0f);
		this.rhrRepository = new AbsoluteCornerSize(0.0f);
		this.timestampRepository = new AbsoluteCornerSize(0.0f);
		this.statsRepository = new EdgeTreatment();
		this.heartRateRepository = new EdgeTreatment();
		this.stressRepository = new EdgeTreatment();
		this.activityRepository = new EdgeTreatment();
	}

	/**
	 * Creates a manager with all fields left unset
	 */
	public DatabaseManager(int unset) {}

	public static void verifyTreatment(CornerTreatment treatment) {
		if (treatment instanceof RoundedCornerTreatment) {
			((RoundedCornerTreatment) treatment).getClass();
		} else if (treatment instanceof CutCornerTreatment) {
			((CutCornerTreatment) treatment).getClass();
		}
	}

	/**
	 * Each field must hold its shape type. Once a field holds a connection, path, executor or
	 * repository, its cast here throws ClassCastException.
	 */
	public ShapeAppearanceModel toShapeAppearanceModel() {
		// The int constructor allocates no defaults, since every field is assigned below.
		ShapeAppearanceModel model = new ShapeAppearanceModel(0);
		model.topLeftCorner = (CornerTreatment) this.database;
		model.topRightCorner = (CornerTreatment) this.databasePath;
		model.bottomRightCorner = (CornerTreatment) this.executor;
		model.bottomLeftCorner = (CornerTreatment) this.schemaCreator;
		model.topLeftCornerSize = (CornerSize) this.deviceRepository;
		model.topRightCornerSize = (CornerSize) this.sampleRepository;
		model.bottomRightCornerSize = (CornerSize) this.rhrRepository;
		model.bottomLeftCornerSize = (CornerSize) this.timestampRepository;
		model.topEdge = (EdgeTreatment) this.statsRepository;
		model.rightEdge = (EdgeTreatment) this.heartRateRepository;
		model.bottomEdge = (EdgeTreatment) this.stressRepository;
		model.leftEdge = (EdgeTreatment) this.activityRepository;
		return model;
	}

	/**
	 * Shutdown stops new tasks but does not wait for running ones. The database field keeps the
	 * closed connection, and isReady reopens it because it checks isOpen.
	 */
	public void closeConnections() {
		SQLiteDatabase database = (SQLiteDatabase) this.database;
		if (database != null && database.isOpen()) {
			database.close();
		}
		
				
		// Chiudi l'executor
		ExecutorService executor = (ExecutorService) this.executor;
		if (executor != null && !executor.isShutdown()) {
			executor.shutdown();
		}
	}
	
	/**
	 * Opens the writable paiesque.db database
	 */
	public synchronized void openDatabase() {
		// Synchronized so that two threads cannot each open a connection and overwrite the other's
		// field.
		try {
			
			
			// Open/Create the target writable database
			SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase((String) this.databasePath, null);
			this.database = database;
				
			if (database != null && database.isOpen()) {
					
				// Initialize tables and indexes
				DatabaseInitializer.createTables(database);
				DatabaseInitializer.createIndexes(database);				
				
				// Initialize repositories that depend on the database
				initRepositories();
				AppLogger.info(TAG, "Target database opened/created successfully: " + (String) this.databasePath);
				} else {
					AppLogger.warn(TAG, "Failed to open/create target database");
			}
		} catch (Exception e) {
			AppLogger.error(TAG, "Error opening/creating target database", e);
			// Clearing the field makes isReady and the getters report not ready, instead of
			// handing out a connection that failed to set up.
			if (this.database instanceof SQLiteDatabase && ((SQLiteDatabase) this.database).isOpen()) {
				((SQLiteDatabase) this.database).close();
			}
			this.database = null;
		}
	}
	

	/**
	 * Initializes repositories on the paiesque.db database
	 */
	public void initRepositories() {
		// Null fields and repositories on an older connection are filled, so repositories on this
		// connection are kept. Every new
		// repository wraps this same connection.
		SQLiteDatabase database = (SQLiteDatabase) this.database;
		if (database == null || !database.isOpen()) {
			AppLogger.warn(TAG, "Cannot initialize repositories - target database is not open");
			return;
		}
		
		// Initialize health repositories for paiesque.db
		
		if (needsRepository(deviceRepository, database)) {
			this.deviceRepository = new HealthRepository((SQLiteDatabase) this.database);
		}
		if (needsRepository(sampleRepository, database)) {
			this.sampleRepository = new HealthRepository((SQLiteDatabase) this.database);
		}
		if (needsRepository(rhrRepository, database)) {
			this.rhrRepository = new HealthRepository((SQLiteDatabase) this.database);
		}
		if (needsRepository(timestampRepository, database)) {
			this.timestampRepository = new HealthRepository((SQLiteDatabase) this.database);
		}
				
		if (needsRepository(this.statsRepository, database)) {
			this.statsRepository = new HealthRepository((SQLiteDatabase) this.database);
		}
		if (needsRepository(this.heartRateRepository, database)) {
			this.heartRateRepository = new HealthRepository((SQLiteDatabase) this.database);
		}
		if (needsRepository(this.stressRepository, database)) {
			this.stressRepository = new HealthRepository((SQLiteDatabase) this.database);
		}		
		if (needsRepository(this.activityRepository, database)) {
			this.activityRepository = new HealthRepository((SQLiteDatabase) this.database);
		}
		
			
		AppLogger.info(TAG, "All repositories initialized successfully");
	}
	
	
	private boolean needsRepository(Object repository, SQLiteDatabase database) {
		return repository == null
			|| (repository instanceof HealthRepository && ((HealthRepository) repository).db != database);
	}
	
	/**
	 * Checks if the heart_rate_samples table exists in paiesque.db
	 */
	public boolean hasHeartRateTable() {
		
		String tableName = "heart_rate_samples";
		
		// isReady may open the database as a side effect.
		if (!isReady()) {
			return false;
		}
		
		HealthRepository statsRepository = (HealthRepository) this.statsRepository;
		
		try {
			if (statsRepository != null) {
							
				boolean v_ret_code;
				
				// Query to check if table exists
				String query = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
			
				// The name is bound as a parameter. moveToFirst is true only when sqlite_master
				// holds a table with that name.
				try (Cursor cursor = statsRepository.db.rawQuery(query, new String[]{tableName})) {
        				v_ret_code = cursor.moveToFirst();
				}
				
				return v_ret_code;
				
			} else {
					AppLogger.warn(TAG, "DatabaseStats Repository not initialized");
				}				
		} catch (Exception e) {
			AppLogger.error("DatabaseStatsRepository", "Error checking paiesque.db availability", e);
		}
		
		return false;
	}


	
	/**
	 * Gets the min and max LOCAL_DATE (YYYYMMDD) of the heart rate samples,
	 * for one device or for all devices (-1)
	 */
	public int[] getDateRange(int deviceId) {
		// Returns null when the database is not ready, when no dates are found, or on any error.
		// Otherwise it returns {min, max}.
		if (!isReady()) {
			AppLogger.warn(TAG, "Database not ready for date range query");
			return null;
		}
		
		int[] result = new int[2];
		
		LocalDate today = LocalDate.now();
		int nowYear = today.getYear();
		int nowMonth = today.getMonthValue();
		int nowDay = today.getDayOfMonth();
		
		String sql;
		String[] args;
		
		// -1 selects every device. Any other value filters on DEVICE_ID.
		if (deviceId == -1) {
			// All devices
			sql = "SELECT MIN(LOCAL_DATE), MAX(LOCAL_DATE) FROM heart_rate_samples";
			args = new String[0];
		} else {
			// Specific device
			sql = "SELECT MIN(LOCAL_DATE), MAX(LOCAL_DATE) FROM heart_rate_samples WHERE DEVICE_ID = ?";
			args = new String[]{String.valueOf(deviceId)};
		}

		long startTime = System.currentTimeMillis();
		try (Cursor cursor = (deviceId == -1) ? 
			((SQLiteDatabase) this.database).rawQuery(sql, null):
			((SQLiteDatabase) this.database).rawQuery(sql, new String[]{String.valueOf(deviceId)})) {
				
			QueryTracer.logQuery(TAG, sql, args, startTime, cursor);	
			
			if (cursor != null && cursor.moveToFirst()) {
				// LOCAL_DATE è già in formato YYYYMMDD come INTEGER
				result[0] = cursor.getInt(0);  // min date as YYYYMMDD
				result[1] = cursor.getInt(1);  // max date as YYYYMMDD
					
				// Validate results
				if (result[0] <= 0 || result[1] <= 0) {
					AppLogger.info(TAG, "No date range found for device " + deviceId);
					return null;
				}
				
				AppLogger.debug(String.format("Date range for device %d", deviceId), 
					"min=" + parseDate(result[0]) + ", max=" + parseDate(result[1]));
				
				return result;
			}
		} catch (Exception e) {
			AppLogger.error(TAG, "Error getting min/max dates", e);
		}
		
		return null;
	}
	

	/**
	 * Helper method to parse YYYYMMDD integer to LocalDate
	 */
	public static LocalDate parseDate(int yyyymmdd) {
		// The integer packs the year in the digits above the last four, the month in the middle
		// two and the day in the last two. Zero or negative values are rejected before splitting.
		if (yyyymmdd <= 0) {
			AppLogger.error(TAG, "Attempted to parse invalid date: " + yyyymmdd);
			return null;
		}
		
		try {
			int year = yyyymmdd / 10000;
			int month = (yyyymmdd % 10000) / 100;
			int day = yyyymmdd % 100;
			
			// Validate parsed components
			if (month < 1 || month > 12 || day < 1 || day > 31) {
				AppLogger.error(TAG, "Invalid date components: " + year + "-" + month + "-" + day);
				return null;
			}
			
			return LocalDate.of(year, month, day);
		} catch (Exception e) {
			AppLogger.error(TAG, "Error parsing date: " + yyyymmdd, e);
			return null;
		}
	}

	
	/**
	 * Gets the Device Repository
	 */
	public HealthRepository getDeviceRepository() {
		// Returns null when the database cannot be opened or the device and sample repositories
		// are missing.
		if (!isReady()) {
			AppLogger.warn(TAG, "Database not ready for DeviceRepository");
			return null;
		}
		return (HealthRepository) this.deviceRepository;
	}
	
	/**
	 * Gets the Timestamp Repository for the paiesque.db
	 */
	public HealthRepository getTimestampRepository() {
		if (!isReady()) {
			AppLogger.warn(TAG, "Database not ready for TimestampRepository");
			return null;
		}
		return (HealthRepository) this.timestampRepository;
	}

	/**
	 * Gets the paiesque.db database, opening it when it is not ready
	 */
	public SQLiteDatabase getDatabase() {
		// May still return null when opening fails, because openDatabase clears the field on
		// error.
		if (!isReady()) {
			openDatabase();
		}
		return (SQLiteDatabase) this.database;
	}

	/**
	 * Get the list of Device
	 */
	public ArrayList getDevices() {
	
		// Never returns null. An empty list means not ready, no rows, or a query error.
		ArrayList devices = new ArrayList();
		
		if (!isReady()) {
            AppLogger.warn(TAG, "Database not ready for reading devices");
            return devices;
        }
		
		// Query the devices table
        try (Cursor cursor = ((SQLiteDatabase) this.database).rawQuery(
            "SELECT _id, NAME, MANUFACTURER, MODEL, TYPE, PACKAGE_NAME FROM devices ORDER BY MANUFACTURER, MODEL", 
            null)) {
			
		
			if (cursor == null) {
                AppLogger.warn(TAG, "Cursor is null for devices query");
                return devices;
            }
			
			while (cursor.moveToNext()) {
				// A row that fails to read is skipped, and the rows around it are still returned.
				try {
					 // Extract device data from cursor
					long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"));
                    String manufacturer = cursor.getString(cursor.getColumnIndexOrThrow("MANUFACTURER"));
                    String model = cursor.getString(cursor.getColumnIndexOrThrow("MODEL"));
                    int type = cursor.getInt(cursor.getColumnIndexOrThrow("TYPE"));
                    String packageName = cursor.getString(cursor.getColumnIndexOrThrow("PACKAGE_NAME"));
                    
                    // Create DeviceInfo object and add to list
                    DeviceInfo device = new DeviceInfo(
                        id, name, manufacturer, model, type, packageName
                    );
                    devices.add(device);
				} catch (Exception e) {
                    AppLogger.warn(TAG, "Error parsing device from database", e);
                }
			} 
		} catch (Exception e) {
            AppLogger.error(TAG, "Error reading devices from paiesque database", e);
        }
		
		 AppLogger.info(TAG, "Retrieved " + devices.size() + " devices from paiesque.db");
		
		return devices;
	}

	/**
	 * Gets a specific setting value
	 */
	public String getSetting(String key) {
		// Ensure database is open before reading
		SQLiteDatabase database = (SQLiteDatabase) this.database;
		// This checks the connection directly, not isReady, so settings work even when
		// repositories are missing.
		if (database == null || !database.isOpen()) {
			openDatabase();
		}
		
		// Re-read because openDatabase replaces the field.
		database = (SQLiteDatabase) this.database;
		if (database == null || !database.isOpen()) {
			AppLogger.warn(TAG, "Database not ready for reading setting: " + key);
			return null;
		}
		
		Cursor cursor = null;
		try {
			cursor = database.query("app_preferences",
				new String[]{"setting_value"},
				"setting_key = ?",
				new String[]{key},
				null, null, null);
				
			// Null means no row for the key, a database that is not ready, or a read error.
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			AppLogger.error(TAG, "Error reading setting: " + key, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return null;
	}
	
	/**
	 * Writes a setting value, replacing any existing one with the same key
	 */
	public void saveSetting(String key, String value, String type, String category) {
		// Ensure database is open before writing
		SQLiteDatabase database = (SQLiteDatabase) this.database;
		if (database == null || !database.isOpen()) {
			openDatabase();
		}
	
		database = (SQLiteDatabase) this.database;
		if (database == null || !database.isOpen()) {
			AppLogger.warn(TAG, "Database not ready for writing setting: " + key);
			return;
		}
		
		try {
			ContentValues values = new ContentValues();
			values.put("setting_key", key);
			values.put("setting_value", value);
			values.put("setting_type", type);
			values.put("category", category);
			// Stored in whole seconds. For example, 12,345 ms becomes 12.
			values.put("last_modified", System.currentTimeMillis() / 1000);
			
			// CONFLICT_REPLACE deletes a row that clashes on a unique column and inserts this one,
			// so a clashing row is replaced, not merged.
			database.insertWithOnConflict("app_preferences", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			AppLogger.error(TAG, "Error writing setting: " + key, e);
		}
	}
	
	/**
	 * Clears all settings from the database
	 */
	public void clearSettings() {
		
		// Check if database is ready before access
		if (!isReady()) {
			AppLogger.warn(TAG, "Database not ready for clearing settings");
			return;
		}	
				
		try {
			// Try to delete from app_preferences table in paiesque.db
			SQLiteDatabase database = (SQLiteDatabase) this.database;
			// A connection that cannot be written leads to resetDatabase. That deletes the whole
			// database file, not just the settings.
			if (database == null || !database.isOpen() || database.isReadOnly()) {
				AppLogger.error(TAG, "Database is not writable, cannot clear settings");
				resetDatabase();
				return;
			}
			
			database.delete("app_preferences", null, null);
			AppLogger.debug(TAG, "All settings cleared from database");
			
		} catch (Exception e) {
			AppLogger.error(TAG, "Error clearing settings", e);
			
			// If database is readonly, try to reset it completely
			if (e instanceof SQLiteReadOnlyDatabaseException) {
				// The reset drops every table and repository as well. The next access recreates an
				// empty schema.
				AppLogger.error(TAG, "Database is readonly, resetting database connection");
				resetDatabase();
			}
		}
	}
	
	/**
	 * Checks if the database is ready for use
	 */
	public boolean isReady() {
		// Try to open the database if it's not already open
		SQLiteDatabase database = (SQLiteDatabase) this.database;
        if (database == null || !database.isOpen()) {
            openDatabase();
        }
        
        // Check if database is now open and repositories are initialized
		database = (SQLiteDatabase) this.database;
        // Readiness requires only the device and sample repositories. The other repositories may
        // still be null.
        return database != null && database.isOpen() && 
               deviceRepository != null && 
               sampleRepository != null;
	}
	
	
	/**
	 * Loads the historical resting heart rate of a device, keyed by day
	 */
	public TreeMap<LocalDate, Integer> getHistoricalRhr(int deviceId) {
		// Return empty map if database is not ready
		if (!isReady()) {
			AppLogger.warn(TAG, "Database not ready for loading historical RHR");
			return new TreeMap<>();
		}
		
		HealthRepository rhrRepository = (HealthRepository) this.rhrRepository;
		if (rhrRepository != null) {
			TreeMap<LocalDate, Integer> history;
			// Locking on the repository serializes loads that share it.
			synchronized (rhrRepository) {
				history = new TreeMap<>();
				String[] args = {String.valueOf(deviceId)};
				Cursor cursor = null;
				try {
					cursor = rhrRepository.db.rawQuery("SELECT LOCAL_DATE, RHR_VALUE FROM daily_rhr WHERE DEVICE_ID = ?  ORDER BY LOCAL_DATE",
						args);
					// Rows are read in LOCAL_DATE order. A repeated date keeps the last value
					// read. A malformed date makes LocalDate.of throw, and the catch leaves the
					// rows already loaded in the map.
					while (cursor.moveToNext()) {
						// LOCAL_DATE is stored as YYYYMMDD
						int localDate = cursor.getInt(0);
						int rhrValue = cursor.getInt(1);
						history.put(LocalDate.of(localDate / 10000, localDate % 10000 / 100, localDate % 100), rhrValue);
					}
				} catch (Exception e) {
					AppLogger.error("RhrRepository", "Error loading historical RHR for device: " + deviceId, e);
				} finally {
					if (cursor != null) {
						try {
							cursor.close();
						} catch (Exception e) {
							AppLogger.error("RhrRepository", "Error closing cursor", e);
						}
					}
				}
			}
			// This holds only the rows read before any error, so it can be partial rather than
			// empty.
			return history;
		} else {
			AppLogger.warn(TAG, "RHR Repository not initialized");
		}
		
		return new TreeMap<>();
	}
	
	
	/**
	 * Resets the database entirely
	 */
	public void resetDatabase() {
		AppLogger.info(TAG, "Resetting paiesque database");
		
		// Close all connections
		closeConnections();
		
		// Wait for running tasks before deleting the files
		ExecutorService runningExecutor = (ExecutorService) this.executor;
		if (runningExecutor != null) {
			try {
				if (!runningExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
					runningExecutor.shutdownNow();
				}
			} catch (InterruptedException e) {
				runningExecutor.shutdownNow();
				Thread.currentThread().interrupt();
			}
		}
		
		// Get database file
		String databasePath = (String) this.databasePath;
		File dbFile = new File(databasePath);
		
		// Delete database file and related files
		if (dbFile.exists()) {
			boolean deleted = dbFile.delete();
			AppLogger.info(TAG, "Database file deletion: " + (deleted ? "successful" : "failed"));
			
			// Delete any journal, wal, or shm files
			String[] suffixes = {"-journal", "-wal", "-shm"};
			for (String suffix : suffixes) {
				File relatedFile = new File(databasePath + suffix);
				if (relatedFile.exists()) {
					boolean relatedDeleted = relatedFile.delete();
					AppLogger.info(TAG, "Related file " + relatedFile.getName() + " deletion: " + (relatedDeleted ? "successful" : "failed"));
				}
			}
		} else {
			AppLogger.info(TAG, "Database file does not exist, nothing to delete");
		}
		
		// Set all instances to null
		this.database = null;
		this.deviceRepository = null;
		this.sampleRepository = null;
		this.rhrRepository = null;
		this.timestampRepository = null;
		this.statsRepository = null;
		this.heartRateRepository = null;
		this.stressRepository = null;
		this.activityRepository = null;
		
		
		// Stop the executor if still running, then replace it with a new one
		ExecutorService executor = (ExecutorService) this.executor;
		if (executor != null && !executor.isShutdown()) {
			executor.shutdown();
			try {
			if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
				executor.shutdownNow();
			}
			} catch (InterruptedException e) {
				executor.shutdownNow();
				Thread.currentThread().interrupt();
			}
		}
		// A new pool of three threads always replaces the old executor.
		this.executor = Executors.newFixedThreadPool(3);
		
		// Don't immediately reopen the database
		// It will be reopened on next access
		AppLogger.info(TAG, "Paiesque database reset completed");
	}
	
	/**
	 * All four corner sizes get the same absolute value, overwriting whatever those fields held.
	 */
	public void setCornerSize(float cornerSize) {
		deviceRepository = new AbsoluteCornerSize(cornerSize);
		sampleRepository = new AbsoluteCornerSize(cornerSize);
		rhrRepository = new AbsoluteCornerSize(cornerSize);
		timestampRepository = new AbsoluteCornerSize(cornerSize);
	}
}
