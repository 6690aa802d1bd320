package org.cydarel.paiesque;

import android.app.Application;

import app.concurrent.AppExecutors;
import app.core.ContentHelper;
import app.dispatch2.DispatchRunnable;
import app.log.AppLogger;
import app.log.LogLevel;
import app.log.PerfTrace;
import org.maplibre.android.WellKnownTileServer;
import app.trends.DataManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.maplibre.android.MapLibre;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * Application class for Paiesque that initializes app-wide state and services.
 */
public class PaiesqueApplication extends Application
    {
    /**
     * Singleton instance of the application.
     * Provides global access to application-wide components and state.
     */
    public static PaiesqueApplication instance;

    /**
     * Shared data manager.
     */
    public DataManager dataManager;
    /** The name the analysis device list reads the app container under; the same object as dataManager. */
    public DataManager components;
    /** The settings store and health database as the heart-rate zone screens read them. */
    public data.AppComponent appComponent;

    /**
     * Initialize application-wide components and background scheduling.
     *
     * <p>This method performs the following actions in order:
     * <ol>
     *   <li>Initializes MapLibre and the logger</li>
     *   <li>Sets the singleton instance and creates the DataManager</li>
     *   <li>Schedules the rolling sum reset and the upload queue initialization</li>
     *   <li>Logs initialization completion</li>
     * </ol>
     */
    @Override
    public final void onCreate()
        {
        super.onCreate();

        PerfTrace trace = new PerfTrace("AppStartup");
        trace.mark("onCreate begin");

        // Initialize MapLibre with the chosen provider
        MapLibre.getInstance(this, null, WellKnownTileServer.MapLibre);
        trace.mark("MapLibre initialized");

        // The analysis screen's offline map is a mapsforge MapView, which needs the graphic
        // factory before it is inflated.
        AndroidGraphicFactory.createInstance(this);

        AppLogger.dumpState("Before initialization");
        
        // Initialize SharedPreferences for logging
        AppLogger.prefs = this.getSharedPreferences("AppLoggerPrefs", MODE_PRIVATE);
        
        // Load saved log level (or default to DEBUG)
        if (AppLogger.prefs != null)
            {
            String savedLevelName = AppLogger.prefs.getString("log_level", LogLevel.DEBUG.name());
            try
                {
                LogLevel oldLevel = AppLogger.level;
                // A stored name that matches no LogLevel makes valueOf throw, and the level falls
                // back to DEBUG.
                AppLogger.level = LogLevel.valueOf(savedLevelName);
                android.util.Log.d("AppLogger", "Loaded log level from SharedPreferences: " + savedLevelName + " (was: " + oldLevel + ")");
                }
            catch (IllegalArgumentException e)
                {
                AppLogger.level = LogLevel.DEBUG;
                android.util.Log.e("AppLogger", "Error loading log level, using default: " + e.getMessage());
                }
            }
        else
            {
            android.util.Log.e("AppLogger", "SharedPreferences is null - cannot load log level");
            }

        AppLogger.dumpState("After initialization");
        trace.mark("AppLogger initialized");

        // Assigned before the DataManager and the background tasks start, so code they run can
        // reach the instance.
        instance = this;

        // Initialize managers
        dataManager = DataManager.getInstance(this);
        components = dataManager;
        appComponent = new data.AppComponent(dataManager);
        trace.mark("DataManager created");

        // Start rolling sum reset
        AppExecutors.getInstance().ioExecutor.execute(
                new DispatchRunnable(4, this));
        trace.mark("PaiRollingSumReset scheduled");

        // Ensure the upload queue is initialized once, on a background thread.
        ContentHelper contentHelper = new ContentHelper(this);
        // Only the caller that flips the flag from false to true submits the init task, so it is
        // queued at most once per flag.
        if (((AtomicBoolean) contentHelper.extra).compareAndSet(false, true))
            {
            AppExecutors.getInstance().workExecutor.execute(new DispatchRunnable(1, contentHelper));
            }
        trace.mark("UploadQueueManager ensured");

        AppLogger.debug("PaiesqueApplication", "PaiesqueApplication initialized");
        trace.end();
        }
    }
