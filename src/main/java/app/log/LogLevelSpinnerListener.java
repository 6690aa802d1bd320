/*
 * Applies a spinner choice as the global minimum log level. The position is mapped to a LogLevel
 * and assigned to AppLogger.level, so later log calls are filtered by it. The level name is also
 * saved under "log_level" when a preferences store exists, and dumpState writes diagnostics to
 * logcat before and after the change.
 */
package app.log;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import java.util.concurrent.CopyOnWriteArrayList;

import org.cydarel.paiesque.logging.LogViewerActivity;

public final class LogLevelSpinnerListener implements AdapterView.OnItemSelectedListener {
    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        int index = LogViewerActivity.INITIAL_INDEX;
        LogLevel level;
        SharedPreferences prefs;
        StringBuilder sb;
        // Positions 0 to 4 follow the LogLevel declaration order. Any other position falls back to
        // DEBUG, the same as AppLogger's default.
        switch (position) {
            case 0:
                level = LogLevel.VERBOSE;
                break;
            case 1:
                level = LogLevel.DEBUG;
                break;
            case 2:
                level = LogLevel.INFO;
                break;
            case 3:
                level = LogLevel.WARN;
                break;
            case 4:
                level = LogLevel.ERROR;
                break;
            default:
                level = LogLevel.DEBUG;
        }
        CopyOnWriteArrayList arrayList = AppLogger.entries;
        sb = new StringBuilder();
        sb.append("Before setLogLevel: ");
        sb.append(level);
        AppLogger.dumpState(sb.toString());
        // Affects only later log calls. Entries already in the buffer stay, because filtering by
        // this level happens when an entry is recorded.
        AppLogger.level = level;
        prefs = AppLogger.prefs;
        if (prefs != null) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the dump that follows already reads the new value.
            prefs.edit().putString("log_level", level.name()).apply();
            AppLogger.dumpState("After setLogLevel and save");
        } else {
            Log.e("AppLoggerDebug", "SharedPreferences is null - cannot save");
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
