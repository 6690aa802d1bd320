/*
 * Keeps an in-memory, process-wide log buffer alongside Android's logcat. Each logging entry point
 * checks the global minimum level first. addEntry then stores a timestamped LogEntry in the shared
 * entries list, keeps only the newest 10000, and notifies listeners, while the caller writes the
 * same message to logcat. filterEntries and formatEntries turn that buffer into a newest-first
 * list filtered by level and text, and then into plain text for viewing, copying, sharing or
 * export. The level and the optional prefs handle are mutable statics set from outside, so a
 * change affects only later calls.
 */
package app.log;

import android.content.SharedPreferences;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;



public abstract class AppLogger {
    /**
     * Shared buffer of LogEntry objects, oldest first. Writers lock on the list itself so that the
     * add-and-trim in addEntry and the scan in filterEntries see a consistent size.
     */
    public static final CopyOnWriteArrayList entries;
    /**
     * Objects told about each new entry after it is stored. Iterating this copy-on-write list
     * needs no lock, and adding or removing a listener during a notification does not disturb the
     * loop.
     */
    public static final CopyOnWriteArrayList listeners;
    /**
     * Minimum level that is recorded, compared by enum ordinal. With the static default DEBUG,
     * VERBOSE is dropped and DEBUG through ERROR are kept.
     */
    public static LogLevel level;
    /**
     * Optional preferences store. It stays null unless assigned elsewhere, and dumpState and the
     * level spinner both check for null before reading or writing "log_level".
     */
    public static SharedPreferences prefs;

    public static final void debug(String tag, String message) {
        LogLevel logLevel = LogLevel.DEBUG;
        if (isEnabled(logLevel) && isEnabled(logLevel)) {
            addEntry(logLevel, tag, message, null);
            Log.d(tag, message, null);
        }
    }

    /**
     * Writes one diagnostic line straight to logcat, bypassing the buffer and the level check. It
     * shows the live level, whether prefs is set, and the stored "log_level" value, or NOT_FOUND
     * when that key is absent.
     */
    public static final void dumpState(String context) {
        StringBuilder append = new StringBuilder().append(context).append(" - Current level: ").append(level).append(", SharedPrefs: ");
        SharedPreferences sharedPreferences = prefs;
        StringBuilder append2 = append.append(sharedPreferences != null ? "available" : "null").append(", Stored level: ");
        SharedPreferences sharedPreferences2 = prefs;
        Log.d("AppLoggerDebug", append2.append(sharedPreferences2 != null ? sharedPreferences2.getString("log_level", "NOT_FOUND") : "N/A").toString());
    }

    /**
     * Delegates to the three-argument form with no throwable. The level is checked again there, so
     * the outer check only saves the call.
     */
    public static final void error(String tag, String message) {
        if (isEnabled(LogLevel.ERROR)) {
            error(tag, message, null);
        }
    }

    public static final void error(String tag, String message, Exception throwable) {
        LogLevel logLevel = LogLevel.ERROR;
        if (isEnabled(logLevel)) {
            addEntry(logLevel, tag, message, throwable);
            Log.e(tag, message, throwable);
        }
    }

    /**
     * Builds one text block with lines shaped LEVEL/[tag] MM-dd HH:mm:ss.SSS: message, each
     * followed by the throwable's stack trace when there is one. A new date format is made per
     * call because SimpleDateFormat is not thread-safe and callers run on both UI and worker
     * threads. An empty list gives an empty string.
     */
    public static final String formatEntries(ArrayList entries2) {
        StringBuilder sb = new StringBuilder();
        Locale locale = Locale.getDefault();
        DateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", locale);
        for (LogEntry le : (ArrayList<LogEntry>) entries2) {
            long timestamp = le.timestamp;
            Throwable throwable = le.throwable;
            String time = dateFormat.format(new Date(timestamp));
            sb.append(le.level.name()).append("/[").append(le.tag).append("] ").append(time).append(": ").append(le.message);
            if (throwable != null) {
                sb.append("\n").append(Log.getStackTraceString(throwable));
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Returns a new list of entries at or above minLevel (null means every level) whose tag and
     * message contain every whitespace-separated word of query. For example, minLevel WARN with
     * query "net fail" keeps WARN and ERROR entries containing both words, and a null query keeps
     * every entry that passes the level test.
     */
    public static final ArrayList filterEntries(LogLevel minLevel, String query) {
        CopyOnWriteArrayList arrayList = entries;
        synchronized (arrayList) {
            ArrayList arrayList2 = new ArrayList();
            String[] queryParts = query != null ? query.split("\\s+") : null;
            for (LogEntry entry : (CopyOnWriteArrayList<LogEntry>) arrayList) {
                boolean matchesLevel = minLevel == null || entry.level.ordinal() >= minLevel.ordinal();
                boolean matchesQuery = queryParts == null || queryParts.length == 0 || entry.matchesFilters(queryParts);
                if (matchesLevel && matchesQuery) {
                    arrayList2.add(entry);
                }
            }
            // The buffer is stored oldest first, so reversing puts the newest entries on top for
            // display and export.
            Collections.reverse(arrayList2);
            return arrayList2;
        }
    }

    public static final void info(String tag, String message) {
        LogLevel logLevel = LogLevel.INFO;
        if (isEnabled(logLevel) && isEnabled(logLevel)) {
            addEntry(logLevel, tag, message, null);
            Log.i(tag, message, null);
        }
    }

    public static final void addEntry(LogLevel level2, String tag, String message, Throwable throwable) {
        LogEntry logEntry = new LogEntry(System.currentTimeMillis(), level2, tag, message, throwable);
        CopyOnWriteArrayList arrayList = entries;
        synchronized (arrayList) {
            arrayList.add(logEntry);
            // The size check runs after the add, so the list peaks at 10000 entries; the 10001st
            // add removes index 0, the oldest entry.
            if (arrayList.size() > 10000) {
                arrayList.remove(0);
            }
        }
        // Listeners are notified outside the lock. Each one must be a LogListenerRecord, so any
        // other type would throw ClassCastException here.
        for (Object logListenerRecord : listeners) {
            ((LogListenerRecord) logListenerRecord).onLogEntry(logEntry);
        }
    }

    public static final boolean isEnabled(LogLevel requestedLevel) {
        // Any ordinal at or above the current level passes. With level ERROR only ERROR is
        // enabled, and with VERBOSE all five levels are.
        return requestedLevel.ordinal() >= level.ordinal();
    }

    public static final void verbose(String tag, String message) {
        LogLevel logLevel = LogLevel.VERBOSE;
        if (isEnabled(logLevel) && isEnabled(logLevel)) {
            addEntry(logLevel, tag, message, null);
            Log.v(tag, message, null);
        }
    }

    public static final void warn(String tag, String message) {
        if (isEnabled(LogLevel.WARN)) {
            warn(tag, message, null);
        }
    }

    /**
     * Records the entry with its throwable, then picks the logcat overload so that a null
     * throwable uses the plain two-argument form.
     */
    public static final void warn(String tag, String message, Exception throwable) {
        LogLevel logLevel = LogLevel.WARN;
        if (isEnabled(logLevel)) {
            addEntry(logLevel, tag, message, throwable);
            if (throwable != null) {
                Log.w(tag, message, throwable);
            } else {
                Log.w(tag, message);
            }
        }
    }

    // Shorter and older names that callers use for the methods above.
    public static final void d(String tag, String message) { debug(tag, message); }
    public static final void i(String tag, String message) { info(tag, message); }
    public static final void notice(String tag, String message) { info(tag, message); }
    public static final void w(String tag, String message) { warn(tag, message); }
    public static final void warnMessage(String tag, String message) { warn(tag, message); }
    public static final void logError(String tag, String message) { error(tag, message); }
    public static final boolean isLoggable(LogLevel requestedLevel) { return isEnabled(requestedLevel); }

    public static final void log(String tag, String message) { info(tag, message); }

    /**
     * Generic form used by the error aliases. It records the entry and writes to logcat through
     * Log.println, appending the stack trace to the message text because println takes no
     * throwable.
     */
    public static final void log(LogLevel level2, String tag, String message, Throwable throwable) {
        if (isEnabled(level2)) {
            addEntry(level2, tag, message, throwable);
            // Maps the enum onto Android's priority constants by offset from DEBUG: VERBOSE gives
            // 3+0-1=2 (Log.VERBOSE), INFO gives 4, WARN gives 5, and ERROR gives 3+4-1=6
            // (Log.ERROR).
            Log.println(Log.DEBUG + level2.ordinal() - LogLevel.DEBUG.ordinal(), tag,
                    throwable != null ? message + '\n' + Log.getStackTraceString(throwable) : message);
        }
    }

    public static final void e(String tag, String message, Throwable throwable) { log(LogLevel.ERROR, tag, message, throwable); }
    public static final void exception(String tag, String message, Throwable throwable) { e(tag, message, throwable); }
    public static final void errorWithCause(String tag, String message, Throwable throwable) { e(tag, message, throwable); }
    public static final void failure(String tag, String message, Throwable throwable) { e(tag, message, throwable); }
    public static final void logError(String tag, String message, Throwable throwable) { e(tag, message, throwable); }
    public static final void logException(String tag, String message, Throwable throwable) { e(tag, message, throwable); }

    static {
        entries = new CopyOnWriteArrayList();
        listeners = new CopyOnWriteArrayList();
        // The DEBUG default means verbose calls are ignored until the level is lowered, for
        // example from the viewer's level spinner.
        level = LogLevel.DEBUG;
    }
}
