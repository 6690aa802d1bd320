/*
 * Severity order relied on by the ordinal comparisons in AppLogger and by the spinner position
 * mappings; reordering changes both.
 */
package app.log;

public enum LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
