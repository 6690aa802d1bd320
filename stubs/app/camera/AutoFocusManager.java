// Stands for zxing-android-embedded's AutoFocusManager as its focus callback reads it: waiting
// is cleared and the next focus cycle started.
package app.camera;

public abstract class AutoFocusManager {
    public boolean waiting;

    public abstract void focus();
}
