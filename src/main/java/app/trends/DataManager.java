package app.trends;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import app.task.ScanTask2;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import app.device.ChatDatabaseHelper;
import app.device.RecordingRepository;

import androidx.appcompat.widget.TooltipCompat;

import app.analysis.MapHelper;

import app.chart.RunnableClickListener;
import app.callback.ResultCallback;
import app.background.ActivityActionTask;
import app.background.MainActivityCallbacks;
import app.chat.ChatRepository;
import app.collections.ListUtils;
import app.constants.ArrayConstant;
import app.constants.ClassLiteral;
import app.core.BoundEraser;
import app.core.DispatchHolder;
import app.core.SettingsStore;
import app.crypto.MemberKeys;
import app.cue.Caption;
import app.cue.CaptionBuilder;
import app.descriptors.AnnotationData;
import app.concurrent.AppExecutors;
import app.health.GroupStore;
import app.health.HealthSharingHelper;
import app.health.PrefsProvider;
import app.health.ServerStatus;
import app.lazy.LazyValue;
import app.loader.ArgumentCollector;
import app.log.AppLogger;
import app.names.ClassRef;
import app.names.Identifier;
import app.projection.ProjectionComputer;
import app.reflect.ArgumentVisitor;
import app.reflect.ArrayArgumentVisitor;
import app.resolve.ResolverComponents;
import app.resolve.TypeParameterResolver;
import app.share.HealthMetricsStore;
import app.subtitle.CueTimeline;
import com.google.android.material.color.MaterialColors;
import app.ttml.RegionStyle;
import app.ttml.RemovableSpan;
import app.ttml.TimedTextNode;
import app.util.ArraySearch;

import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;
import org.cydarel.paiesque.analysis.AnalysisActivity;

/**
 * Each constructor gives the five Object fields its own meaning, and each method casts them to the
 * types set by one constructor. Calling a method on an instance built by a different constructor
 * throws ClassCastException.
 */
public final class DataManager implements CueTimeline, ArgumentVisitor {

    public static volatile DataManager instance;
    public final Object context;
    public final Object dbManager;
    public Object settingsManager;
    public Object dbExecutor;
    public Object recordingRepository;
    /**
     * The names other code reads the fields under, set by the constructors of the roles that use
     * them: helper = dbManager, settings and delegate = settingsManager, extra =
     * recordingRepository. cache holds the one-shot location listener of the locate-me role.
     */
    public Object helper;
    public Object settings;
    public Object delegate;
    public Object extra;
    public Object cache;

    /**
     * Tracker role: context holds the database that the calculation_tracker methods query.
     */
    public DataManager(SQLiteDatabase database, PaiesqueDbManager manager) {
        this.context = database;
        this.dbManager = manager;
    }

    public DataManager(Context context) {
        // Only the application context is kept, so this long-lived singleton does not hold on to
        // an Activity.
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext;
        this.dbManager = new PaiesqueDbManager(applicationContext);
        this.settingsManager = new SettingsStore((PaiesqueDbManager) this.dbManager);
        this.dbExecutor = new androidx.emoji2.text.n_2(applicationContext, 4);
        this.helper = this.dbManager;
        this.settings = this.settingsManager;
        this.delegate = this.settingsManager;
        AppLogger.debug("DataManager", "DataManager initialized");
    }

    public DataManager(MainActivity activity, View container, ProgressBar progressBar, TextView label) {
        this.context = activity;
        this.dbManager = container;
        this.settingsManager = progressBar;
        this.recordingRepository = label;
    }

    public DataManager(TimedTextNode root, HashMap globalStyles, HashMap regionMap, HashMap imageMap) {
        this.context = root;
        this.recordingRepository = regionMap;
        this.dbExecutor = imageMap;
        // A read-only view of globalStyles. buildItems passes it on to applyStyles.
        this.settingsManager = Collections.unmodifiableMap(globalStyles);
        // The TreeSet sorts the event times ascending and drops duplicates, so the times array is
        // strictly increasing. findIndex, getTimestampAt and size read that array.
        TreeSet eventTimes = new TreeSet<>();
        int index = 0;
        root.collectEventTimes(eventTimes, false);
        long[] times = new long[eventTimes.size()];
        Iterator iterator = eventTimes.iterator();
        while (iterator.hasNext()) {
            times[index] = (Long) iterator.next();
            index++;
        }
        this.dbManager = times;
    }

    public DataManager(MainActivity activity, View chip, MainActivityCallbacks callbacks) {
        this.recordingRepository = new ArrayList<>();
        this.context = activity;
        this.dbManager = chip;
        this.settingsManager = callbacks;
        this.helper = chip;
        chip.setOnClickListener(new com.google.android.material.datepicker.s_2(10, this));
        setDeviceLabel(null);
    }

    public DataManager(AnalysisActivity activity, MaterialButton button, DispatchHolder holder) {
        this.context = activity;
        this.dbManager = button;
        this.settingsManager = holder;
        // getSystemService can return null. getBestLocation checks for that.
        this.recordingRepository = (LocationManager) activity.getSystemService("location");
        this.helper = button;
        this.delegate = holder;
        this.extra = this.recordingRepository;
    }

    public DataManager(ResolverComponents components, TypeParameterResolver typeParameterResolver,
                       LazyValue qualifiers) {
        this.context = components;
        this.dbManager = typeParameterResolver;
        this.settingsManager = qualifiers;
        // qualifiers is kept in two fields.
        this.recordingRepository = qualifiers;
        app.resolve.JavaTypeResolver resolver = new app.resolve.JavaTypeResolver();
        resolver.context = this;
        resolver.store = typeParameterResolver;
        ProjectionComputer computer = new ProjectionComputer(23);
        resolver.eraser = new BoundEraser(computer);
        this.dbExecutor = resolver;
    }

    /**
     * The delegate is stored twice, in dbManager and in context.
     */
    public DataManager(ArgumentCollector delegate, ArgumentCollector target, Identifier name, ArrayList elements) {
        this.dbManager = delegate;
        this.settingsManager = target;
        this.recordingRepository = name;
        this.dbExecutor = elements;
        this.context = delegate;
    }

    public static DataManager getInstance(Context context) {
        // Double-checked locking. The volatile field ensures that a thread skipping the lock never
        // sees a partly built instance.
        if (instance == null) {
            synchronized (DataManager.class) {
                if (instance == null) {
                    instance = new DataManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Converts epoch seconds, not milliseconds, to a yyyymmdd int in the device's current time
     * zone. For example, 2024-03-07 gives 2024*10000 + 3*100 + 7 = 20240307. On failure it returns
     * 0, which toLocalDate2 treats as no date.
     */
    public static int toDateInt(long timestamp) {
        try {
            LocalDate date = Instant.ofEpochSecond(timestamp)
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate();
            return date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth();
        } catch (Exception e) {
            AppLogger.error("DataManager", "Error converting timestamp to local date: " + timestamp, e);
            return 0;
        }
    }

    /**
     * Inverse of toDateInt: 20240307 becomes 2024, 3, 7. Values of 0 or less return null, and so
     * do impossible dates such as month 13, because LocalDate.of throws for them.
     */
    public static LocalDate toLocalDate2(int localDate) {
        if (localDate <= 0) return null;
        try {
            return LocalDate.of(
                    localDate / 10000,
                    (localDate % 10000) / 100,
                    localDate % 100
            );
        } catch (Exception e) {
            AppLogger.error("DataManager", "Error parsing date: " + localDate, e);
            return null;
        }
    }

    public static Object runWithTimeout(Callable<?> task) {
        try {
            // 600000 ms is ten minutes per task. Unchecked exceptions are rethrown unchanged, and
            // checked ones are wrapped in a RuntimeException with the same message and cause.
            return AppExecutors.getInstance().submitAndWait(task, 600_000L, true); // 10 minutes timeout
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * startDate is a yyyymmdd int. When it is 0, negative or not a valid date, nothing is
     * processed and no status is reported.
     */
    public static void processInChunks(
            int startDate,
            ResultCallback onStatusUpdate,
            int statusUpdateType,
            String statusMessage,
            DateRangeTask dateRangeTask
    ) {
        LocalDate startLocalDate = toLocalDate2(startDate);

        if (startLocalDate == null) {
            return;
        }

        LocalDate currentLocalDate = startLocalDate;
        LocalDate endLocalDate = LocalDate.now();
        int chunkDays = 30; // Process in 30-day chunks

        // The interrupt flag is checked only between chunks, so a chunk that is already running is
        // never cut short. Each chunk blocks this thread for up to the timeout, and a failure or
        // timeout propagates and ends the loop.
        while (!Thread.currentThread().isInterrupted()) {
            // Chunks are 30 days long, and each chunk's end date is also the next chunk's start
            // date. Starting from 20240101, the chunks are 20240101–20240131, then
            // 20240131–20240301, and so on.
            LocalDate chunkEndDate = currentLocalDate.plusDays(chunkDays);
            boolean isLastChunk = chunkEndDate.isAfter(endLocalDate);

            int startDateChunk = currentLocalDate.getYear() * 10000 +
                    currentLocalDate.getMonthValue() * 100 +
                    currentLocalDate.getDayOfMonth();

            // The last chunk passes an end of 0 instead of a date, namely the chunk whose end
            // would fall after today.
            int endDateChunk = 0;
            if (!isLastChunk) {
                endDateChunk = chunkEndDate.getYear() * 10000 +
                        chunkEndDate.getMonthValue() * 100 +
                        chunkEndDate.getDayOfMonth();
            }

            if (onStatusUpdate != null) {
                String periodLabel = currentLocalDate.format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.getDefault()));
                onStatusUpdate.onResult(statusUpdateType, statusMessage + " \u00b7 " + periodLabel);
            }

            ScanTask2 processTask = new ScanTask2(
                    dateRangeTask,
                    startDateChunk,
                    endDateChunk,
                    2
            );
            runWithTimeout(new RunnableCallable(processTask, 0));

            if (isLastChunk) {
                break;
            }

            currentLocalDate = chunkEndDate;
        }
    }

    /**
     * Synchronized so that concurrent callers share one lazily created repository.
     */
    public synchronized RecordingRepository getRepository() {
        if (recordingRepository == null) {
            recordingRepository = new RecordingRepository((Context) context);
        }
        return (RecordingRepository) recordingRepository;
    }

    /** The name the analysis screen asks for the recording repository under. */
    public RecordingRepository getRecordingRepository() {
        return getRepository();
    }

    /**
     * Returns the earliest LOCAL_DATE among rows newer than lastProcessedTimestamp, comparing
     * strictly greater. The result is 0 both when there is no previous run and when there is no
     * new data, so callers cannot tell these apart. tableName is concatenated into the SQL rather
     * than bound, so it must come from the app's own code.
     */
    public int getStartLocalDate(int deviceId, long lastProcessedTimestamp, String tableName) {
        if (lastProcessedTimestamp == 0) {
            AppLogger.debug("TimestampRepository",
                    "getStartLocalDateForNewData: lastProcessedTimestamp=0, starting from beginning");
            return 0;
        }
        String query = "SELECT MIN(LOCAL_DATE) FROM " + tableName +
                " WHERE DEVICE_ID = ? AND TIMESTAMP > ?";
        try (Cursor cursor = ((SQLiteDatabase) this.context).rawQuery(query,
                new String[]{String.valueOf(deviceId), String.valueOf(lastProcessedTimestamp)})) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                int startDate = cursor.getInt(0);
                AppLogger.debug("TimestampRepository",
                        "getStartLocalDateForNewData: device=" + deviceId +
                                ", lastTimestamp=" + lastProcessedTimestamp +
                                ", result=" + startDate);
                return startDate;
            }
        } catch (Exception e) {
            AppLogger.error("TimestampRepository", "Error getting start local date", e);
        }
        AppLogger.debug("TimestampRepository",
                "getStartLocalDateForNewData: no new data for device=" + deviceId +
                        ", lastTimestamp=" + lastProcessedTimestamp);
        return 0;
    }

    /**
     * Clearing data and zeroing timestamps happen in one transaction. Any exception is logged and
     * swallowed, and the finally block then ends the transaction without marking it successful, so
     * the tracker update is rolled back.
     */
    public void resetByType(String calculationType) {
        SQLiteDatabase db = (SQLiteDatabase) this.context;
        db.beginTransaction();
        try {
            // Device ids are collected before the loop so the cursor is closed before
            // clearDeviceData runs.
            ArrayList<Integer> deviceIds = new ArrayList<>();
            try (Cursor cursor = db.rawQuery(
                    "SELECT DISTINCT device_id FROM calculation_tracker WHERE calculation_type = ?",
                    new String[]{calculationType})) {
                while (cursor.moveToNext()) {
                    deviceIds.add(cursor.getInt(0));
                }
            }
            for (Integer deviceId : deviceIds) {
                clearDeviceData(deviceId, calculationType);
            }
            db.execSQL(
                    "UPDATE calculation_tracker SET last_processed_timestamp = 0 WHERE calculation_type = ?",
                    new Object[]{calculationType});
            db.setTransactionSuccessful();
            AppLogger.debug("TimestampRepository",
                    "Reset all timestamps and cleared data for type=" + calculationType);
        } catch (Exception e) {
            AppLogger.error("TimestampRepository", "Error resetting all by type", e);
        } finally {
            if (db.inTransaction()) db.endTransaction();
        }
    }

    /**
     * Clears the stored metrics first, then writes a tracker row with timestamp 0, which
     * getStartLocalDate treats as starting from the beginning. INSERT OR REPLACE also creates the
     * row when the device has none yet.
     */
    public void resetTimestamp(int deviceId, String calculationType) {
        SQLiteDatabase db = (SQLiteDatabase) this.context;
        db.beginTransaction();
        try {
            // Clear data for this device/type first
            clearDeviceData(deviceId, calculationType);

            // Reset timestamp in tracker
            SQLiteStatement resetStmt = null;
            try {
                resetStmt = db.compileStatement(
                        "INSERT OR REPLACE INTO calculation_tracker " +
                                "(device_id, calculation_type, last_processed_timestamp) VALUES (?, ?, ?)");
                resetStmt.bindLong(1, deviceId);
                resetStmt.bindString(2, calculationType);
                resetStmt.bindLong(3, 0);
                resetStmt.execute();

                AppLogger.debug("TimestampRepository",
                        "Reset timestamp for device=" + deviceId + ", type=" + calculationType + " to 0");
            } finally {
                if (resetStmt != null) resetStmt.close();
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.error("TimestampRepository",
                    "Error resetting timestamp and clearing data for device=" + deviceId, e);
        } finally {
            if (db.inTransaction()) db.endTransaction();
        }
    }

    /**
     * A negative progress hides the bar. A max of 0 or less makes the bar indeterminate. Otherwise
     * progress is clamped to max, so 120 of 100 shows as 100. Only the container is null-checked,
     * while the bar and label are used as given.
     */
    public void showStatus(String message, int progress, int max, ActivityActionTask action) {
        ProgressBar progressBar = (ProgressBar) this.settingsManager;
        View container = (View) this.dbManager;
        if (container == null) return;
        ((TextView) this.recordingRepository).setText(message);
        if (progress < 0) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // A non-positive maximum means the progress is unknown
            boolean indeterminate = max <= 0;
            // The indeterminate mode is only set when it actually changes.
            if (progressBar.isIndeterminate() != indeterminate) {
                progressBar.setIndeterminate(indeterminate);
            }
            if (!indeterminate) {
                progressBar.setMax(max);
                progressBar.setProgress(Math.min(progress, max));
            }
        }
        // A null action removes both the click listener and clickability, so a stale action from
        // an earlier status cannot run.
        container.setClickable(action != null);
        container.setOnClickListener(action == null ? null : new RunnableClickListener(action, 1));
        container.setVisibility(View.VISIBLE);
    }

    /** The name AcwrSettingsTask hands status lines on under (message, progress, max, action). */
    public void updateProgress(String message, int progress, int max, ActivityActionTask action) {
        showStatus(message, progress, max, action);
    }

    /**
     * Posts to the UI thread, so this may be called from a background thread.
     */
    public void postStatus(String message) {
        ((MainActivity) this.context).runOnUiThread(new StatusNotifier(this, message, 0));
    }

    public TextView createLabel(int textSize, String text) {
        final MainActivity override = (MainActivity) this.context;
        final TextView textView = new TextView(override);
        textView.setText(text);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the size scales with the user's font setting.
        textView.setTextSize(2, (float) textSize);

        // Resolve and set the text color
        android.util.TypedValue typedValue = new android.util.TypedValue();
        // Passing true resolves references, so typedValue.data holds the final color value.
        override.getTheme().resolveAttribute(R.attr.colorOnSurface, typedValue, true);
        textView.setTextColor(typedValue.data);

        return textView;
    }

    /**
     * The checks run in priority order: permission, then active tracking, then no fresh fix, then
     * whether the fix is on the map. Only fine location counts, so coarse permission alone shows
     * the permission message.
     */
    public void updateLocationButton() {
        MaterialButton extraButton = (MaterialButton) this.dbManager;
        if (extraButton == null) return;

        boolean fineGranted = HealthSharingHelper.checkSelfPermission(
                (AnalysisActivity) this.context,
                "android.permission.ACCESS_FINE_LOCATION") == 0;

        if (!fineGranted) {
            setIconAndLabel(R.drawable.ic_my_location_outline, R.attr.colorOnSurfaceVariant,
                    "Location permission is required");
            return;
        }
        MapHelper helper = (MapHelper) ((DispatchHolder) this.settingsManager).delegate;
        if (helper.locationTracking) {
            setIconAndLabel(R.drawable.ic_my_location_navigation, R.attr.colorPrimary,
                    "Following you \u00b7 tap to stop");
            return;
        }
        Location location = getBestLocation();
        if (location == null) {
            setIconAndLabel(R.drawable.ic_my_location_filled, R.attr.colorOnSurfaceVariant,
                    "Waiting for location");
        } else if (((DispatchHolder) this.settingsManager)
                .isOnMap(location.getLatitude(), location.getLongitude())) {
            setIconAndLabel(R.drawable.ic_my_location_outline, R.attr.colorPrimary,
                    "My location");
        } else {
            setIconAndLabel(R.drawable.ic_my_location_filled, R.attr.colorPrimary,
                    "Show my location");
        }
    }

    /**
     * Runs outside any transaction, and errors are only logged. timestamp is in epoch seconds, as
     * the log formatting shows.
     */
    public void updateTimestamp(int deviceId, long timestamp, String calculationType) {
        SQLiteStatement insertStatement = null;
        try {
            insertStatement = ((SQLiteDatabase) this.context).compileStatement(
                    "INSERT OR REPLACE INTO calculation_tracker " +
                            "(device_id, calculation_type, last_processed_timestamp) VALUES (?, ?, ?)"
            );
            insertStatement.bindLong(1, deviceId);
            insertStatement.bindString(2, calculationType);
            insertStatement.bindLong(3, timestamp);
            insertStatement.execute();
            DateTimeFormatter formatter =
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            AppLogger.debug("TimestampRepository",
                    "Updated timestamp for device=" + deviceId + ", type=" + calculationType +
                            " to " + timestamp + " (" +
                            Instant.ofEpochSecond(timestamp)
                                    .atZone(ZoneId.systemDefault())
                                    .format(formatter) + ")");
        } catch (Exception e) {
            AppLogger.error("TimestampRepository", "Error updating timestamp", e);
        } finally {
            if (insertStatement != null) {
                insertStatement.close();
            }
        }
    }

    /**
     * Returns -1 when the index from ceilIndex falls past the last stored event time.
     */
    @Override
    public int findIndex(long timestamp) {
        long[] bounds = (long[]) this.dbManager;
        int index = ArraySearch.ceilIndex(bounds, timestamp, false);
        return index < bounds.length ? index : -1;
    }

    public void setIconAndLabel(int iconRes, int colorAttr, String description) {
        MaterialButton button = (MaterialButton) this.dbManager;
        button.setIconResource(iconRes);
        button.setIconTint(ColorStateList.valueOf(
                MaterialColors.getColor(button, colorAttr)));
        button.setContentDescription(description);
    }

    /**
     * Resets the main database first, then clears each cached static under a lock on its class.
     * MemberKeys.cache is cleared without a lock.
     */
    public void cleanupAfterDelete() {
        // Reset the database manager
        PaiesqueDbManager manager = (PaiesqueDbManager) this.dbManager;
        if (manager != null) {
            manager.resetDatabase();
        }

        // Clear static singletons
        Context context = (Context) this.context;

        // Clear ChatRepository
        synchronized (ChatRepository.class) {
            // The closed helper opens a fresh chat.db on its next use.
            ChatRepository repository = ChatRepository.getInstance(context);
            repository.store.close();
            ChatDatabaseHelper.clearChatData(context);
            repository.notifyListeners();
        }

        // Clear PrefsProvider
        synchronized (PrefsProvider.class) {
            PrefsProvider.cachedInstance = null;
        }

        // Clear GroupStore
        synchronized (GroupStore.class) {
            GroupStore.cachedGroups = null;
        }

        // Clear ServerStatus cache
        synchronized (ServerStatus.class) {
            ServerStatus.limitsByServer = null;
            ServerStatus.blockedUntil.clear();
        }

        // Clear MemberKeys cache
        MemberKeys.cache.clear();

        AppLogger.debug("DataManager", "DataManager cleanup after delete completed");
    }

    /**
     * Deletes every row of the matching metric table for the device, whatever its date. Unknown
     * calculation types do nothing. Each repository is fetched once and cached in a field. When
     * the database is not ready the field stays null, so a later call tries again. After a failed
     * delete, the debug log reports 0.
     */
    public void clearDeviceData(int deviceId, String calculationType) {
        PaiesqueDbManager manager = (PaiesqueDbManager) this.dbManager;
        int deletedRecords = 0;

        switch (calculationType) {
            case "trimp":
                if (this.settingsManager == null) {
                    this.settingsManager = manager.getTrimpRepository();
                }
                HealthMetricsStore trimpRepo = (HealthMetricsStore) this.settingsManager;
                if (trimpRepo != null) {
                    try {
                        deletedRecords = trimpRepo.db.delete("daily_training_metrics",
                                "DEVICE_ID = ?", new String[]{String.valueOf(deviceId)});
                        AppLogger.info("TrimpRepository",
                                "Deleted " + deletedRecords + " training metric records for device=" + deviceId);
                    } catch (Exception e) {
                        AppLogger.error("TrimpRepository",
                                "Error clearing training metrics for device=" + deviceId, e);
                    }
                    AppLogger.debug("TimestampRepository",
                            "Cleared " + deletedRecords + " TRIMP records for device=" + deviceId);
                }
                break;

            case "rhr":
                if (this.recordingRepository == null) {
                    HealthMetricsStore store = null;
                    if (!manager.isReady()) {
                        AppLogger.warn("PaiesqueDBManager", "Database not ready for RhrRepository");
                    } else {
                        store = manager.rhrRepository;
                    }
                    this.recordingRepository = store;
                }
                HealthMetricsStore rhrRepo = (HealthMetricsStore) this.recordingRepository;
                if (rhrRepo != null) {
                    try {
                        deletedRecords = rhrRepo.db.delete("daily_rhr",
                                "DEVICE_ID = ?", new String[]{String.valueOf(deviceId)});
                        AppLogger.info("RhrRepository",
                                "Deleted " + deletedRecords + " RHR records for device=" + deviceId);
                    } catch (Exception e) {
                        AppLogger.error("RhrRepository",
                                "Error clearing RHR data for device=" + deviceId, e);
                    }
                    AppLogger.debug("TimestampRepository",
                            "Cleared " + deletedRecords + " RHR records for device=" + deviceId);
                }
                break;

            case "hrv":
                if (this.dbExecutor == null) {
                    HealthMetricsStore store = null;
                    if (!manager.isReady()) {
                        AppLogger.warn("PaiesqueDBManager", "Database not ready for DailyHrvRepository");
                    } else {
                        store = manager.stressRepository;
                    }
                    this.dbExecutor = store;
                }
                HealthMetricsStore hrvRepo = (HealthMetricsStore) this.dbExecutor;
                if (hrvRepo != null) {
                    try {
                        deletedRecords = hrvRepo.db.delete("daily_hrv",
                                "DEVICE_ID = ?", new String[]{String.valueOf(deviceId)});
                        AppLogger.info("DailyHrvRepository",
                                "Deleted " + deletedRecords + " HRV records for device=" + deviceId);
                    } catch (Exception e) {
                        AppLogger.error("DailyHrvRepository",
                                "Error clearing HRV data for device=" + deviceId, e);
                    }
                    AppLogger.debug("TimestampRepository",
                            "Cleared " + deletedRecords + " HRV records for device=" + deviceId);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public long getTimestampAt(int pos) {
        return ((long[]) this.dbManager)[pos];
    }

    /**
     * BETWEEN includes both end timestamps. The count is 0 when the database is not ready or the
     * query fails, the same result as when no samples exist.
     */
    public int countHeartRateSamples(int deviceId, long startTimestamp, long endTimestamp) {
        PaiesqueDbManager helper = (PaiesqueDbManager) this.dbManager;
        if (!helper.isReady()) {
            AppLogger.warn("PaiesqueDBManager", "Database not ready for counting heart rate samples");
            return 0;
        }
        try (Cursor cursor = helper.database.rawQuery(
                "SELECT COUNT(*) FROM heart_rate_samples WHERE DEVICE_ID = ? AND TIMESTAMP BETWEEN ? AND ?",
                new String[]{String.valueOf(deviceId), String.valueOf(startTimestamp), String.valueOf(endTimestamp)})) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            AppLogger.error("PaiesqueDBManager", "Error counting heart rate samples", e);
        }
        return 0;
    }

    /**
     * Forwards to the delegate first, then stores the single collected element as an ArrayConstant
     * under name in the target's arguments.
     */
    @Override
    public void registerEntry() {
        ((ArgumentCollector) this.dbManager).registerEntry();
        ArgumentCollector target = (ArgumentCollector) this.settingsManager;
        Identifier name = (Identifier) this.recordingRepository;
        ArrayConstant value = new ArrayConstant(
                (AnnotationData) ListUtils.onlyElement((ArrayList) this.dbExecutor));
        ((HashMap) target.arguments).put(name, value);
    }

    /**
     * In this role, context and dbManager hold the same delegate, so these forwarders and
     * registerEntry reach the same collector.
     */
    @Override
    public void onClassLiteral(Identifier name, ClassLiteral literal) {
        ((ArgumentCollector) this.context).onClassLiteral(name, literal);
    }

    @Override
    public ArgumentVisitor onAnnotation(Identifier name, ClassRef classRef) {
        return ((ArgumentCollector) this.context).onAnnotation(name, classRef);
    }

    @Override
    public void onValue(Identifier name, Object value) {
        ((ArgumentCollector) this.context).onValue(name, value);
    }

    /**
     * Image cues are added before text cues. An image whose id has no entry in imageMap is
     * skipped. Every region id used by a cue must have an entry in regionMap, because its style
     * fields are read without a null check.
     */
    @Override
    public ArrayList buildItems(long timestamp) {
        TimedTextNode root = (TimedTextNode) this.context;
        Map globalStyles = (Map) this.settingsManager;
        HashMap regionMap = (HashMap) this.recordingRepository;
        HashMap imageMap = (HashMap) this.dbExecutor;

        ArrayList cuesWithEmojis = new ArrayList();
        root.collectImages(timestamp, root.regionId, cuesWithEmojis);

        TreeMap regionsBySize = new TreeMap();
        root.collectText(timestamp, false, root.regionId, regionsBySize);

        root.applyStyles(timestamp, globalStyles, regionMap, root.regionId, regionsBySize);

        ArrayList allCues = new ArrayList();

        for (Pair cueWithEmoji : (ArrayList<Pair>) cuesWithEmojis) {
            String base64Emoji = (String) imageMap.get(cueWithEmoji.second);
            if (base64Emoji == null) continue;

            // Flag 0 is Base64.DEFAULT. Malformed base64 throws IllegalArgumentException, and
            // bytes that do not decode as an image give a null bitmap.
            byte[] emojiData = Base64.decode(base64Emoji, 0);
            Bitmap emojiBitmap = BitmapFactory.decodeByteArray(emojiData, 0, emojiData.length);

            RegionStyle styleConfig = (RegionStyle) regionMap.get(cueWithEmoji.first);

            allCues.add(new Caption(
                    null, null, null, emojiBitmap, styleConfig.line, 0, styleConfig.lineAnchor, styleConfig.position, 0,
                    Integer.MIN_VALUE, -3.4028235E38f, styleConfig.width, styleConfig.height, -16777216,
                    styleConfig.verticalType, 0.0f));
        }

        for (Map.Entry cueEntry : (Set<Map.Entry>) regionsBySize.entrySet()) {
            RegionStyle styleConfig = (RegionStyle) regionMap.get(cueEntry.getKey());
            CaptionBuilder regionBuilder = (CaptionBuilder) cueEntry.getValue();
            CharSequence textContent = regionBuilder.text;

            // The builder text must be a SpannableStringBuilder, because it is edited in place.
            SpannableStringBuilder mutableContent = (SpannableStringBuilder) textContent;
            Object[] spans = mutableContent.getSpans(0, mutableContent.length(), RemovableSpan.class);
            // Span positions are read again before each replace, so offsets stay current after the
            // text covered by an earlier span has been deleted.
            for (Object span : spans) {
                int startPos = mutableContent.getSpanStart(span);
                int endPos = mutableContent.getSpanEnd(span);
                mutableContent.replace(startPos, endPos, "");
            }

            // Collapses each run of spaces to a single space by deleting all but its last space.
            // For example, "a   b" has a run of three at index 1, so delete(1, 3) leaves "a b".
            // Later steps rely on this and remove at most one space per place.
            for (int i = 0; i < mutableContent.length(); i++) {
                if (mutableContent.charAt(i) == ' ') {
                    int spaceCount = 0;
                    int spaceStart = i + 1;
                    while (spaceStart + spaceCount < mutableContent.length() && mutableContent.charAt(spaceStart + spaceCount) == ' ') {
                        spaceCount++;
                    }
                    if (spaceCount > 0) {
                        mutableContent.delete(i, i + spaceCount);
                    }
                }
            }

            // The trimming steps below run in a fixed order. " a \n b " becomes "a \n b ", then "a
            // \nb ", then "a \nb", and finally "a\nb". Only one trailing newline is removed.
            if (mutableContent.length() > 0 && mutableContent.charAt(0) == ' ') {
                mutableContent.delete(0, 1);
            }

            for (int i = 0; i < mutableContent.length() - 1; i++) {
                if (mutableContent.charAt(i) == '\n' && mutableContent.charAt(i + 1) == ' ') {
                    mutableContent.delete(i + 1, i + 2);
                }
            }

            if (mutableContent.length() > 0 && mutableContent.charAt(mutableContent.length() - 1) == ' ') {
                mutableContent.delete(mutableContent.length() - 1, mutableContent.length());
            }

            for (int i = 0; i < mutableContent.length() - 1; i++) {
                if (mutableContent.charAt(i) == ' ' && mutableContent.charAt(i + 1) == '\n') {
                    mutableContent.delete(i, i + 1);
                }
            }

            if (mutableContent.length() > 0 && mutableContent.charAt(mutableContent.length() - 1) == '\n') {
                mutableContent.delete(mutableContent.length() - 1, mutableContent.length());
            }

            // The region style overrides any positioning and size already set on the builder.
            regionBuilder.line = styleConfig.line;
            regionBuilder.lineType = styleConfig.lineType;
            regionBuilder.lineAnchor = styleConfig.lineAnchor;
            regionBuilder.position = styleConfig.position;
            regionBuilder.size = styleConfig.width;
            regionBuilder.textSize = styleConfig.textSize;
            regionBuilder.textSizeType = styleConfig.textSizeType;
            regionBuilder.verticalType = styleConfig.verticalType;

            allCues.add(regionBuilder.build());
        }

        return allCues;
    }

    @Override
    public ArrayArgumentVisitor getEntry(Identifier name) {
        return ((ArgumentCollector) this.context).getEntry(name);
    }

    @Override
    public void onEnumValue(Identifier name, ClassRef enumClass, Identifier entryName) {
        ((ArgumentCollector) this.context).onEnumValue(name, enumClass, entryName);
    }

    @Override
    public int size() {
        return ((long[]) this.dbManager).length;
    }

    /**
     * Both end timestamps are included in the deletion. The method returns 0 when the database is
     * not ready or the delete fails.
     */
    public int deleteHeartRateSamples(int deviceId, long startTimestamp, long endTimestamp) {
        PaiesqueDbManager helper = (PaiesqueDbManager) this.dbManager;
        if (!helper.isReady()) {
            AppLogger.warn("PaiesqueDBManager", "Database not ready for deleting heart rate samples");
            return 0;
        }
        try (SQLiteStatement statement = helper.database.compileStatement(
                    "DELETE FROM heart_rate_samples WHERE DEVICE_ID = ? AND TIMESTAMP BETWEEN ? AND ?")) {
            statement.bindLong(1, deviceId);
            statement.bindLong(2, startTimestamp);
            statement.bindLong(3, endTimestamp);
            int rowsDeleted = statement.executeUpdateDelete();
            AppLogger.info("PaiesqueDBManager", "Deleted " + rowsDeleted + " heart rate samples for device " + deviceId +
                    " between " + startTimestamp + " and " + endTimestamp);
            return rowsDeleted;
        } catch (Exception e) {
            AppLogger.error("PaiesqueDBManager", "Error deleting heart rate samples", e);
            return 0;
        }
    }

    /**
     * A null name shows the tooltip and description as "Device".
     */
    public void setDeviceLabel(String deviceName) {
        View chip = (View) this.dbManager;
        if (deviceName == null) {
            deviceName = "Device";
        }
        TooltipCompat.setTooltipText(chip, deviceName);
        chip.setContentDescription("Device: " + deviceName + ". Choose device.");
    }

    /**
     * Rounds to the nearest pixel. For example, 10 dp at density 1.5 gives 15 px.
     */
    public int dpToPx(int dp) {
        float density = ((MainActivity) this.context)
                .getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Only devices with a tracker row are listed. If the query fails partway, the ids read so far
     * are still returned.
     */
    public ArrayList getAllDeviceIds() {
        ArrayList deviceIds = new ArrayList();
        try (Cursor cursor = ((SQLiteDatabase) this.context).rawQuery(
                "SELECT DISTINCT device_id FROM calculation_tracker", null)) {
            while (cursor.moveToNext()) {
                deviceIds.add(cursor.getInt(0));
            }
        } catch (Exception e) {
            AppLogger.error("TimestampRepository", "Error getting all device IDs", e);
        }
        return deviceIds;
    }

    /**
     * Fixes older than 60 seconds are dropped. Of the remaining fixes, the newer one wins. For
     * example, a GPS fix 90 s old is discarded even when no network fix exists. The method returns
     * null when the manager is missing or location permission has been revoked.
     */
    public Location getBestLocation() {
        LocationManager manager = (LocationManager) this.recordingRepository;
        if (manager == null) return null;
        try {
            Location gps = manager.getLastKnownLocation("gps");
            Location network = manager.getLastKnownLocation("network");

            long now = System.currentTimeMillis();
            long maxAgeMs = 60_000;

            if (gps != null && (now - gps.getTime()) > maxAgeMs) gps = null;
            if (network != null && (now - network.getTime()) > maxAgeMs) network = null;

            if (gps == null) return network;
            if (network == null) return gps;

            return network.getTime() > gps.getTime() ? network : gps;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * The result is 0 when no tracker row exists or the query fails. That is the same value
     * resetTimestamp writes, so a reset device and a never-processed one read alike.
     */
    public long getLastProcessedTimestamp(int deviceId, String calculationType) {
        try (Cursor cursor = ((SQLiteDatabase) this.context).rawQuery(
                "SELECT last_processed_timestamp FROM calculation_tracker WHERE device_id = ? AND calculation_type = ?",
                new String[]{String.valueOf(deviceId), calculationType})) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            AppLogger.error("TimestampRepository", "Error getting last processed timestamp", e);
        }
        return 0;
    }

    /**
     * A deviceId of -1 means all devices. The result is 0 when there are no samples or the query
     * fails.
     */
    public long getMaxHeartRateTimestamp(int deviceId) {
        String query;
        String[] selectionArgs;
        if (deviceId == -1) {
            query = "SELECT MAX(TIMESTAMP) FROM heart_rate_samples";
            selectionArgs = new String[]{};
        } else {
            query = "SELECT MAX(TIMESTAMP) FROM heart_rate_samples WHERE DEVICE_ID = ?";
            selectionArgs = new String[]{String.valueOf(deviceId)};
        }
        try (Cursor cursor = ((SQLiteDatabase) this.context).rawQuery(query, selectionArgs)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                long timestamp = cursor.getLong(0);
                AppLogger.debug("TimestampRepository",
                        "getMaxHeartRateTimestamp: device=" + deviceId + ", result=" + timestamp);
                return timestamp;
            }
        } catch (Exception e) {
            AppLogger.error("TimestampRepository", "Error getting max heart rate timestamp", e);
        }
        return 0;
    }

    /**
     * A deviceId of -1 means all devices. The result is 0 when there are no samples or the query
     * fails.
     */
    public long getMaxHrvTimestamp(int deviceId) {
        String query;
        String[] selectionArgs;
        if (deviceId == -1) {
            query = "SELECT MAX(TIMESTAMP) FROM hrv_samples";
            selectionArgs = new String[]{};
        } else {
            query = "SELECT MAX(TIMESTAMP) FROM hrv_samples WHERE DEVICE_ID = ?";
            selectionArgs = new String[]{String.valueOf(deviceId)};
        }
        try (Cursor cursor = ((SQLiteDatabase) this.context).rawQuery(query, selectionArgs)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                long timestamp = cursor.getLong(0);
                AppLogger.debug("TimestampRepository",
                        "getMaxHrvTimestamp: device=" + deviceId + ", result=" + timestamp);
                return timestamp;
            }
        } catch (Exception e) {
            AppLogger.error("TimestampRepository", "Error getting max HRV timestamp", e);
        }
        return 0;
    }
}
