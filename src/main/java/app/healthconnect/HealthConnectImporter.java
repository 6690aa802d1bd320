package app.healthconnect;

import android.content.Context;

import app.trends.DataManager;
import app.trends.PaiesqueDbManager;
import app.trends.TrendsJobCoordinator;

import app.concurrent.AppExecutors;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;

import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.HeartRateVariabilityRmssdRecord;

import org.cydarel.paiesque.data.healthconnect.HcImportWorker;

import render.MultiTypeHandler;

/**
 * Reads heart rate records (and optionally HRV records) from Health Connect
 * page by page, inserts each page into the database and keeps the
 * coordinator's status line updated.
 */
public final class HealthConnectImporter {
    /**
     * ImportPageTask reads the database manager from database.target.
     */
    public final MultiTypeHandler database;

    /**
     * worker.target is cast to HcImportWorker for the stop checks before each page.
     */
    public final MultiTypeHandler worker;
    public final TrendsJobCoordinator progressSink;

    public String lastLabel;
    /**
     * This class only adds to it, so the count runs on across importRange calls.
     */
    public long valuesImported;
    /**
     * Starts at 0, so the first unforced publishProgress call always goes through.
     */
    public long lastProgressMillis;
    public final Context appContext;
    public String baseLabel = "";
    /** why the import ended in ERROR, shown by the coordinator */
    public String errorMessage;

    public HealthConnectImporter(Context context, TrendsJobCoordinator progressSink, MultiTypeHandler worker) {
        // Only the application context is stored and handed to the Health Connect client.
        Context appcontext= context.getApplicationContext();
        this.appContext = appcontext;
        this.progressSink = progressSink;
        this.worker = worker;
        this.database = new MultiTypeHandler(23, (PaiesqueDbManager) DataManager.getInstance(appcontext).helper);
    }

    /**
     * Imports heart rate records between {@code startMillis} and {@code endMillis}
     * page by page; when {@code reportAsPaging} is set, HRV records of the same
     * range follow. Returns the number of inserted values, or -1 when a stop was
     * requested.
     */
    public final int importRange(long startMillis, long endMillis, boolean reportAsPaging) {
        int result = 0;
        String pageToken = null;

        // The loop ends only by a return or an exception; a stop is checked before every page, not
        // during one.
        while (true) {
            if (((HcImportWorker) this.worker.target).isStopped()) {
                return -1;
            }

            HealthConnectManager client = RepositoryHolder.client(this.appContext);
            Class sampleClass = HeartRateRecord.class;

            Instant startInstant1 = Instant.ofEpochMilli(startMillis);
            Instant endInstant1 = Instant.ofEpochMilli(endMillis);
            // startMillis >= endMillis throws IllegalArgumentException before the first read.
            if (!startInstant1.isBefore(endInstant1)) {
                throw new IllegalArgumentException("end time needs be after start time");
            }
                        // Pass pageToken to the read request if available
            ReadRecordsRequestUsingFilters readRequest = RepositoryHolder.request(sampleClass, startInstant1, endInstant1, pageToken);

            ReadRecordsResponse pageResult = RepositoryHolder.read(client, readRequest);
            ArrayList records = new ArrayList(pageResult.getRecords());
            // A null token marks the last heart rate page.
            pageToken = RepositoryHolder.nextPageToken(pageResult);

            // Each page's insert runs under a 120,000 ms timeout.
            int inserted = ((Number)  AppExecutors.getInstance().runWithTimeout(new ImportPageTask(this, records, 0), 120000L, true)).intValue();
            result += inserted;
            this.valuesImported += inserted;
            publishProgress(false);

            if (pageToken == null) {
                // reportAsPaging only decides whether HRV pages follow the heart rate pages.
                if (!reportAsPaging) return result;
                // Second pass: HRV records of the same range
                pageToken = null;
                do {
                    // Check if stopped
                    if (((HcImportWorker) this.worker.target).isStopped()) {
                        // A stop during HRV returns -1 although heart rate values were already
                        // inserted and added to valuesImported.
                        return -1;
                    }

                    HealthConnectManager client2 = RepositoryHolder.client(this.appContext);
                    Class sampleClass2 = HeartRateVariabilityRmssdRecord.class;

                    Instant sinceInstant2 = Instant.ofEpochMilli(startMillis);
                    Instant endInstant2 = Instant.ofEpochMilli(endMillis);
                    if (!sinceInstant2.isBefore(endInstant2)) {
                        throw new IllegalArgumentException("end time needs be after start time");
                    }
                                        // Pass pageToken to the read request if available
                    ReadRecordsRequestUsingFilters readRequest2 = RepositoryHolder.request(sampleClass2, sinceInstant2, endInstant2, pageToken);

                    ReadRecordsResponse pageResultPass2 = RepositoryHolder.read(client2, readRequest2);
                    ArrayList recordsPass2 = new ArrayList(pageResultPass2.getRecords());
                    pageToken = RepositoryHolder.nextPageToken(pageResultPass2);

                    // kind 1 selects the HRV branch of ImportPageTask.
                    int recordsInKotlinList2 = ((Number) AppExecutors.getInstance().runWithTimeout(new ImportPageTask(this,  recordsPass2, 1), 120000L, true)).intValue();
                    result += recordsInKotlinList2;
                    this.valuesImported += recordsInKotlinList2;
                    publishProgress(false);
                } while (pageToken != null);
                // result sums heart rate and HRV inserts of this range.
                return result;
            }
        }
    }

    /**
     * Throttled (at most once per second unless forced) update of the status
     * line: the base label, followed by "· N values so far" once any values
     * were imported.
     */
    public final void publishProgress(boolean force) {
        TrendsJobCoordinator coordinator = this.progressSink;
        long now=System.currentTimeMillis();
        // Example: last publish at 10,000 ms, a call at 10,600 is skipped and one at 11,000 runs;
        // force bypasses this.
        if (!force && now - this.lastProgressMillis < 1000) return;
        // The timestamp moves even when the text is unchanged.
        this.lastProgressMillis =now;
        String text;
        if (this.valuesImported == 0) {
            text = this.baseLabel;
            // statusText is written under the coordinator's monitor; publishState runs after the
            // lock is released.
            synchronized(coordinator) { coordinator.statusText = text; }
            coordinator.publishState();
        } else {
            // "%,d" groups digits by the default locale, e.g. 12345 becomes "12,345" in English
            // locales.
            text = this.baseLabel + " · " + String.format(Locale.getDefault(), "%,d values so far", this.valuesImported);
            synchronized(coordinator) { coordinator.statusText = text; }
            coordinator.publishState();
        }
    }

    /**
     * historyMissing only matters for FULL; the date uses the system zone and default locale with
     * pattern "d MMM yyyy".
     */
    public static String describe(ImportJob job,  boolean historyMissing) {
         switch(job.mode) {
            case FILE: return "Reading imported file data from Health Connect";
            case UPDATE: return "Updating from Health Connect";
            default:
                if (historyMissing)
                    return  "Importing from Health Connect · your recent weeks appear after the first 30 days";
                 else
                    return "Importing from Health Connect" +  " · back to " +
                            Instant.ofEpochMilli( job.sinceMillis).atZone(ZoneId.systemDefault() ).format(
                                    DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault()));
        }
    }
}
