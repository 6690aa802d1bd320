package app.task;

import java.util.LinkedHashMap;

/** Stands for Media3's DebugTraceUtil event log (tracing is off). */
public final class DebugTraceLog {
    public static final LinkedHashMap events = new LinkedHashMap();

    private DebugTraceLog() {
    }
}
