package app.toggle;

/** Stands for a zxing-android-embedded camera/scanner class (shrunk name) that the library part merged into app.camera uses; nothing in the app builds that part. Here: the holder of the inactivity timer's state (UiUpdateTask kind 2). */
public abstract class TimerHolder {
    public Object state;
}
