package sql;

import android.database.Cursor;

import java.util.Arrays;

import app.log.AppLogger;

/**
 * Debug log line for a finished query: the SQL, its arguments, the rows returned and the time since
 * startMs.
 */
public final class QueryTracer {
    private QueryTracer() {
    }

    public static void logQuery(String tag, String sql, String[] args, long startMs, Cursor cursor) {
        int rows = cursor != null ? cursor.getCount() : 0;
        AppLogger.debug(tag, "Query (" + (System.currentTimeMillis() - startMs) + " ms, " + rows + " rows): "
                + sql + " " + Arrays.toString(args));
    }
}
