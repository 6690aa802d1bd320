/*
 * Robolectric tests of ImportActivity. csv() writes a file to the cache dir and returns its file
 * URI. pick() presses the button, checks that an ACTION_OPEN_DOCUMENT picker started, and returns
 * that URI to the screen, or a cancel when it is null. The first test checks that the asset
 * instructions load and that two rows of a three-row CSV are added to heart_rate_samples. The
 * second checks the error for an unknown header, that a cancel leaves the message as it was, and
 * where the snackbar's action leads.
 */
package org.cydarel.paiesque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import app.trends.PaiesqueDbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {

    /**
     * The file is overwritten each time, so reusing a name replaces its content.
     */
    private static Uri csv(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return Uri.fromFile(file);
    }

    /** Picks a file with the button and hands the picker's answer back to the screen. */
    private static void pick(ImportActivity activity, Uri uri) {
        activity.fab.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // A null URI is a cancelled pick: RESULT_CANCELED and no data intent.
        shadowOf(activity).receiveResult(picker, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
    }

    /** The instructions load, and a picked recording CSV is imported with its count shown. */
    @Test
    public void importsPickedCsv() throws Exception {
        Waits.appStarted();
        ImportActivity activity = Robolectric.buildActivity(ImportActivity.class).setup().get();
        assertEquals("file:///android_asset/gadgetbridge_import.html",
                shadowOf((WebView) activity.findViewById(R.id.htmlContent)).getLastLoadedUrl());
        PaiesqueDbManager db = (PaiesqueDbManager) ((PaiesqueApplication) activity.getApplication()).dataManager.dbManager;
        // Counted first, so the check below needs only the rows this import adds.
        long before = DatabaseUtils.queryNumEntries(db.getDatabase(), "heart_rate_samples");

        // Timestamps are in milliseconds, 60 s apart. The three rows carry rates 70, 20 and 75,
        // and the test expects 2 of them imported.
        pick(activity, csv("strap.csv", "TIMESTAMP,HEART_RATE,DEVICE_DISPLAY_NAME\n1700000000000,70,Strap\n1700000060000,20,Strap\n1700000120000,75,Strap\n"));
        Waits.until(() -> "Imported 2 rows".contentEquals(activity.messageView.getText()));
        assertEquals(before + 2, DatabaseUtils.queryNumEntries(db.getDatabase(), "heart_rate_samples"));
    }

    /** An unknown file is refused with its reason; a cancelled pick changes nothing; the snackbar's action opens Gadgetbridge. */
    @Test
    public void unknownFileCancelAndSnackbar() throws Exception {
        Waits.appStarted();
        ImportActivity activity = Robolectric.buildActivity(ImportActivity.class).setup().get();
        // Headers A and B match no known format.
        pick(activity, csv("notes.csv", "A,B\n1,2\n"));
        Waits.until(() -> "Import failed: Unknown CSV format".contentEquals(activity.messageView.getText()));
        pick(activity, null);
        // There is no text to wait for after a cancel, so this waits a fixed 300 ms and then
        // checks that the failure message is unchanged.
        Waits.settle(300);
        assertEquals("Import failed: Unknown CSV format", activity.messageView.getText().toString());

        // The snackbar is found by its action text in the window's view tree.
        View action = Views.text(activity.getWindow().getDecorView(), "Get it");
        assertNotNull(action);
        action.performClick();
        assertEquals("https://f-droid.org/packages/nodomain.freeyourgadget.gadgetbridge/",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
