package app.toggle;

import android.view.View;

/** Stands for a zxing-android-embedded camera/scanner class (shrunk name) that the library part merged into app.camera uses; nothing in the app builds that part. Here: the owner of the view that UiUpdateTask kind 1 enables or disables. */
public abstract class ToggleOwner {
    public View control;
}
