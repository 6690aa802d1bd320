/*
 * Traces the phases of one operation. Construction stores a start time, each mark records under
 * its label the milliseconds since the previous mark (or since the start), and end logs the total
 * plus the per-label breakdown. All output goes through AppLogger.debug, so nothing is recorded
 * while the level is above DEBUG.
 */
package app.log;

import java.util.ArrayList;

public final class PerfTrace {

    public long lastMillis;
    /**
     * Parallel to labels: index i holds the duration for label i.
     */
    public final ArrayList durations;
    public final String name;
    public final long startMillis;
    public final ArrayList labels;

    public PerfTrace(String name) {
        this.name = name;
        this.startMillis = System.currentTimeMillis();
        this.labels = new ArrayList();
        this.durations = new ArrayList();
        this.lastMillis = this.startMillis;
        this.labels.clear();
        this.durations.clear();
        AppLogger.debug("Perf", name + ": begin");
    }

    public final void end() {
        long elapsed = System.currentTimeMillis() - this.startMillis;
        String name = this.name;
        AppLogger.debug("Perf", name + ": end, " + elapsed + " ms total");
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        sb.append(" [");
        // For example, marks "load" at 40 ms and "parse" at 65 ms after the start, then end at 70
        // ms, produce "name [load=40ms, parse=25ms] total=70ms".
        for (int i = 0; i < this.labels.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append((String) this.labels.get(i));
            sb.append("=");
            sb.append(this.durations.get(i));
            sb.append("ms");
        }
        sb.append("] total=");
        sb.append(elapsed);
        sb.append("ms");
        AppLogger.debug("Perf", sb.toString());
    }

    public final void mark(String label) {
        long now = System.currentTimeMillis();
        this.labels.add(label);
        // Measured from the previous mark, not from the start; the log line below shows the time
        // since the start instead.
        this.durations.add(now - this.lastMillis);
        this.lastMillis = now;
        AppLogger.debug("Perf", this.name + ": " + (now - this.startMillis) + " ms, " + label);
    }
}
