/*
 * Robolectric tests that drive the CSV import from the main activity's menu and check the toast,
 * the database rows and the shown device. Each test sets up the state after a first run with
 * AppHost.pastFirstRun, builds MainActivity and settles the main looper so start-up work ends
 * before the import. importCsv clicks the menu item, checks that the picker asks for text/csv,
 * registers the given text under a content URI with the shadow content resolver, and returns that
 * URI as the picker's result. The toast comes after the import's own work, so each test polls for
 * it with AppHost.until instead of asserting at once.
 */
package app.background;

import static org.cydarel.paiesque.AppHost.count;
import static org.cydarel.paiesque.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.cydarel.paiesque.AppHost;
import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CsvImportTaskTest {

    /** Menu Import CSV, and the picker answers with a document holding the given text. */
    private static void importCsv(MainActivity main, String name, String text) {
        shadowOf(main).clickMenuItem(R.id.menu_import_csv);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("text/csv", picker.getType());
        // The same URI is registered as the input stream and returned in the picker's result, so
        // the import reads exactly the given text; the file name ends the URI path.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F" + name);
        shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        // Must follow the registration: the result is delivered at once, and the stream has to
        // exist by the time the activity opens the URI.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** A heart-rate CSV is imported under its device and the devices are reloaded. */
    @Test
    public void heartRateCsvIsImportedUnderItsDevice() throws Exception {
        AppHost.pastFirstRun();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(1000);
        StringBuilder csv = new StringBuilder("TIMESTAMP,DEVICE_ID,HEART_RATE,DEVICE_MANUFACTURER,DEVICE_MODEL\n");
        // Fifteen rows one minute apart from 1,765,000,000 epoch seconds, all with DEVICE_ID 9 and
        // bpm from 100 to 114; the join below finds them by manufacturer, not by that id.
        for (int i = 0; i < 15; i++) csv.append(1_765_000_000L + 60 * i).append(",9,").append(100 + i).append(",Garmin,HRM-Pro\n");
        importCsv(main, "hr.csv", csv.toString());
        // String.valueOf turns a missing toast into "null", so the condition is false rather than
        // throwing before any toast is shown.
        assertTrue(until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Imported"), 10000));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("15 rows"));
        assertEquals(15, count("SELECT COUNT(*) FROM heart_rate_samples s JOIN devices d ON d._id = s.DEVICE_ID WHERE d.MANUFACTURER = 'Garmin'"));
        // The shown device is set only once the devices are loaded again after the import.
        assertTrue(until(() -> main.currentDevice != null, 5000));
    }

    /** A devices CSV adds its new device, and the device counts as one imported row. */
    @Test
    public void devicesCsvAddsTheDeviceAndCountsIt() throws Exception {
        AppHost.pastFirstRun();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(1000);
        importCsv(main, "devices.csv", "NAME,MANUFACTURER,MODEL,TYPE,PACKAGE_NAME\nHRM-Pro,Garmin,HRM-Pro,0,com.garmin\n");
        // Either outcome ends the wait, so a failed import stops polling early and the next
        // assertion prints its text.
        assertTrue(until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches("(Imported|CSV import failed).*"), 10000));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Imported 1 rows"));
        assertEquals(1, count("SELECT COUNT(*) FROM devices WHERE MANUFACTURER = 'Garmin'"));
    }

    /** The import resets every device's days; they are calculated again for the device the screen shows. */
    @Test
    public void csvOfAnotherDeviceKeepsTheShownDeviceCalculated() throws Exception {
        AppHost.pastFirstRun();
        // Forty-five samples of 140 bpm for a device named Strap; heartRate returns that device's
        // id, which the query below filters on.
        long strap = AppHost.heartRate("Strap", 1_765_000_000L, 45, 140);
        String days = "SELECT COUNT(*) FROM daily_training_metrics WHERE DEVICE_ID = " + strap;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the daily metrics to exist and the data manager to be idle, so the import
        // starts from a fully calculated state.
        assertTrue(until(() -> count(days) > 0 && !main.dataManager.isBusy(), 20000));
        importCsv(main, "garmin.csv", "TIMESTAMP,DEVICE_ID,HEART_RATE,DEVICE_MANUFACTURER,DEVICE_MODEL\n1765100000,9,120,Garmin,HRM-Pro\n");
        assertTrue(until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Imported"), 10000));
        // The count drops when the import resets the days and only rises again once they are
        // recalculated.
        assertTrue(until(() -> count(days) > 0, 20000));
        assertEquals("Strap", main.currentDevice);
    }

    /** A file of no known kind, or an empty one, is reported and nothing is written. */
    @Test
    public void unknownOrEmptyCsvIsReportedAndImportsNothing() throws Exception {
        AppHost.pastFirstRun();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(1000);
        // A DATE,STEPS header is expected to match no known import format.
        importCsv(main, "steps.csv", "DATE,STEPS\n2025-12-06,8000\n");
        assertTrue(until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("CSV import failed: Unknown CSV format"), 10000));
        importCsv(main, "empty.csv", "");
        assertTrue(until(() -> "CSV import failed: Empty CSV file".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        // Neither rejected file may leave any heart-rate sample behind.
        assertEquals(0, count("SELECT COUNT(*) FROM heart_rate_samples"));
    }
}
