/*
 * Robolectric test of the Export CSV menu item. It seeds five heart-rate samples, registers an
 * output stream for each download URI the app may create, clicks the item, waits for the toast,
 * then checks the MediaStore inserts' relative path and file names and the content of the samples
 * file. The test reads the file names and contents through the shadow content resolver.
 */
package app.csvimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cydarel.paiesque.AppHost;
import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CsvExportManagerTest {

    /** Export CSV writes each table with rows as Downloads/Paiesque/Paiesque_<table>_<time>.csv. */
    @Test
    public void exportCsvWritesTheTablesToDownloads() throws Exception {
        AppHost.pastFirstRun();
        AppHost.heartRate("Strap", 1_765_000_000L, 5, 100);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(2000);
        // MediaStore's files: what the app writes to each new download entry.
        ShadowContentResolver media = shadowOf(main.getContentResolver());
        Map<Uri, ByteArrayOutputStream> files = new LinkedHashMap<>();
        // Streams for download ids 0 to 19 are registered beforehand, so whatever the app writes
        // to those entries lands in these buffers.
        for (int id = 0; id < 20; id++) {
            Uri uri = Uri.parse("content://media/external/downloads/" + id);
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            files.put(uri, file);
            media.registerOutputStream(uri, file);
        }
        shadowOf(main).clickMenuItem(R.id.menu_export_csv);
        // Any toast ends the wait; its text is not checked.
        assertTrue(AppHost.until(() -> ShadowToast.getTextOfLatestToast() != null, 10000));

        List<String> names = new ArrayList<>();
        String samples = null;
        for (ShadowContentResolver.InsertStatement insert : media.getInsertStatements()) {
            assertEquals("Download/Paiesque", insert.getContentValues().getAsString("relative_path"));
            String name = insert.getContentValues().getAsString("_display_name");
            // Drops a suffix of eight digits, underscore, six digits and .csv, so a name like
            // Paiesque_devices_<8 digits>_<6 digits>.csv becomes Paiesque_devices.
            names.add(name.replaceAll("_\\d{8}_\\d{6}\\.csv$", ""));
        }
        assertTrue(names.toString(), names.contains("Paiesque_devices") && names.contains("Paiesque_heart_rate_samples"));
        for (ByteArrayOutputStream file : files.values()) {
            // The samples file is picked out by its header line.
            if (file.toString().startsWith("TIMESTAMP,DEVICE_ID,HEART_RATE")) samples = file.toString();
        }
        // A header line plus the five seeded samples gives six lines.
        assertEquals(6, samples.split("\n").length);
        // The first sample: timestamp 1765000000, device id 1, 100 bpm, with more columns after
        // the trailing comma.
        assertTrue(samples.contains("1765000000,1,100,"));
    }
}
