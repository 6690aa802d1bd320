/*
 * Single-method contract for passing a DailyScore to an encoding step.
 */
package app.codec;

public interface MessageWriter {
    void write(DailyScore writer);
}
