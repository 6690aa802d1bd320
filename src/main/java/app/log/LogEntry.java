/*
 * Immutable record of one logged message: its time in epoch milliseconds, level, tag, text and
 * optional throwable, plus the text match used by AppLogger.filterEntries.
 */
package app.log;

public final class LogEntry {

    public final long timestamp;

    public final LogLevel level;

    public final String tag;

    public final String message;

    public final Throwable throwable;

    public LogEntry(long timestamp, LogLevel level, String tag, String message, Throwable throwable) {
        this.timestamp = timestamp;
        this.level = level;
        this.tag = tag;
        this.message = message;
        this.throwable = throwable;
    }

    /**
     * Case-insensitive AND match: every non-blank filter must appear in "tag message", and blank
     * or null filters are ignored. For example, ["net", "TIME"] matches tag Net with message "read
     * timeout".
     */
    public final boolean matchesFilters(String[] filters) {
        if (filters.length == 0) {
            return true;
        }
        String hay = (this.tag + " " + this.message).toLowerCase();
        for (String filter : filters) {
            String needle = filter;
            if (needle != null && !needle.trim().isEmpty() && !hay.contains(needle.toLowerCase().trim())) {
                return false;
            }
        }
        return true;
    }
}
