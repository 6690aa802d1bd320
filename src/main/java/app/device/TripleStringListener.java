/*
 * Callback receiving three strings per event; implementations assign their meaning.
 */
package app.device;

public interface TripleStringListener {
    void onEvent(String first, String second, String third);
}
