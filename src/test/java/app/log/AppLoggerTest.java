/*
 * Robolectric tests of AppLogger's level threshold and filterEntries search. entries and level are
 * static and outlive a test, so each test starts with an empty list at DEBUG.
 */
package app.log;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLoggerTest {

    @Before
    public void clear() {
        AppLogger.entries.clear();
        AppLogger.level = LogLevel.DEBUG;
    }

    @Test
    public void filterKeepsLevelAndWordsNewestFirst() {
        AppLogger.debug("Ble", "scan started");
        AppLogger.warn("Ble", "Scan failed for strap");
        AppLogger.error("Database", "scan table missing");
        AppLogger.warn("Ble", "strap reconnected");

        // Mixed case and extra spaces in the query; of the WARN-or-higher entries only one has
        // both ble and failed, so every word has to match.
        ArrayList found = AppLogger.filterEntries(LogLevel.WARN, "  ble   FAILED");
        assertEquals(1, found.size());
        assertEquals("Scan failed for strap", ((LogEntry) found.get(0)).message);

        // An empty query keeps the two warnings and the error, newest first.
        ArrayList warnings = AppLogger.filterEntries(LogLevel.WARN, "");
        assertEquals(3, warnings.size());
        assertEquals("strap reconnected", ((LogEntry) warnings.get(0)).message);
    }

    @Test
    public void entriesBelowTheLevelAreNotKept() {
        // At INFO the debug and verbose calls store nothing, and filterEntries with nulls returns
        // all that was kept.
        AppLogger.level = LogLevel.INFO;
        AppLogger.debug("Core", "hidden");
        AppLogger.verbose("Core", "hidden too");
        AppLogger.info("Core", "shown");
        assertEquals(1, AppLogger.filterEntries(null, null).size());
    }
}
