/*
 * Measures wall-clock time from construction and, when log is called, reports it at INFO under the
 * tag Perf, together with any key=value details gathered by append2.
 */
package app.log;

public final class PerfTimer {
    public final String label;
    public final StringBuilder parts = new StringBuilder();
    public final long startMillis = System.currentTimeMillis();

    public PerfTimer(String label) {
        this.label = label;
    }

    /**
     * Pairs are joined by ", "; for example, append2("rows", 12) followed by append2("pages", 3)
     * gives rows=12, pages=3.
     */
    public final void append2(String key, Object value) {
        if (parts.length() > 0) {
            parts.append(", ");
        }
        parts.append(key).append("=").append(value);
    }

    public final void log() {
        // Elapsed time is always measured from construction, so calling log twice reports a
        // growing total.
        long elapsedMs = System.currentTimeMillis() - this.startMillis;
        String joinedParts = this.parts.toString();
        AppLogger.info("Perf", String.format("PERFORMNANCE: %s took %dms [%s]", this.label, elapsedMs, joinedParts));
    }
}
