package app.log;

/**
 * A live log viewer registered in AppLogger.listeners. AppLogger hands it every new entry; the
 * viewer posts the entry to its own UI thread.
 */
public interface LogListenerRecord {
    void onLogEntry(LogEntry entry);
}
