/*
 * Drives the log viewer opened from Main's menu. The test sets logger level, display filter and
 * search text, then checks in turn that copy puts only matching entries on the clipboard, save
 * writes a timestamped file to the external files directory, clear empties the list, and new
 * entries at or above the filter appear live. Finally it checks that pausing the screen stores
 * filter and search in AppLogger's preferences.
 */
package org.cydarel.paiesque.logging;

import static org.cydarel.paiesque.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import app.log.AppLogger;
import app.log.LogLevel;

import org.cydarel.paiesque.AppHost;
import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LogViewerActivityTest {

    /** Level, filter and search, copy, save, clear and live entries of the log viewer. */
    @Test
    public void logViewerFiltersCopiesSavesClearsAndFollowsNewEntries() throws Exception {
        AppHost.pastFirstRun();
        // The menu item only starts the viewer. The captured intent is used to build it as the
        // system would.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_view_logs);
        Intent open = shadowOf(main).getNextStartedActivity();
        ActivityController<LogViewerActivity> screen = Robolectric.buildActivity(LogViewerActivity.class, open).setup();
        LogViewerActivity logs = screen.get();
        // Both entries are logged after the screen is set up, so they reach it as live updates.
        AppLogger.warn("Ble", "strap lost");
        AppLogger.info("Core", "sync done");

        // The asserts below show how the positions map: position 2 of the level spinner sets the
        // logger to INFO, and position 4 of the filter spinner stores WARN.
        logs.levelSpinner.setSelection(2);
        logs.filterSpinner.setSelection(4);
        logs.searchEditText.setText("strap");
        // Gives the spinner callbacks and the search text watcher time to run.
        AppHost.settle(500);
        assertEquals(LogLevel.INFO, AppLogger.level);
        assertEquals("INFO", AppLogger.prefs.getString("log_level", null));
        // Only the WARN entry "strap lost" passes both the WARN filter and the "strap" search.
        assertTrue(until(() -> logs.logAdapter.getItemCount() == 1, 3000));

        logs.findViewById(R.id.copy_button).performClick();
        String copied = ((ClipboardManager) logs.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.contains("strap lost") && !copied.contains("sync done"));

        logs.findViewById(R.id.save_button).performClick();
        File dir = logs.getExternalFilesDir(null);
        // The name pattern requires eight date digits and six time digits. The wait ends once
        // exactly one such file exists.
        assertTrue(until(() -> dir.listFiles((d, name) -> name.matches("paiesque_logs_\\d{8}_\\d{6}\\.txt")).length == 1, 3000));
        File saved = dir.listFiles((d, name) -> name.startsWith("paiesque_logs_"))[0];
        assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("strap lost"));

        logs.findViewById(R.id.clear_button).performClick();
        assertTrue(until(() -> logs.logAdapter.getItemCount() == 0, 3000));
        // After the clear, the DEBUG entry falls below the WARN filter and only the ERROR entry
        // shows, giving a count of one.
        AppLogger.debug("Ble", "strap seen");
        AppLogger.error("Ble", "strap failed");
        assertTrue(until(() -> logs.logAdapter.getItemCount() == 1, 3000));

        // Pausing is what writes the filter and search preferences checked below.
        screen.pause();
        assertEquals("WARN", AppLogger.prefs.getString("filter_level", null));
        assertEquals("strap", AppLogger.prefs.getString("search_query", null));
    }
}
