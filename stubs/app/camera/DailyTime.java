package app.camera;

/** Stands for a zxing-android-embedded camera/scanner class (shrunk name) that the library part merged into app.camera uses; nothing in the app builds that part. Here: one of the camera instance's open/configure/preview steps. */
public abstract class DailyTime {
}
