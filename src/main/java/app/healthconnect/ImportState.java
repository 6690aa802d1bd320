/*
 * End states an import can be in: done, stopped, paused or error.
 */
package app.healthconnect;

public enum ImportState {
    DONE,
    STOPPED,
    PAUSED,
    ERROR
}
