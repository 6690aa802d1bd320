package app.task;

/** Stands for a zxing-android-embedded camera/scanner class (shrunk name) that the library part merged into app.camera uses; nothing in the app builds that part. Here: the inactivity timer's task that closes the scanner after 5 minutes. */
public interface DelayedTask extends Runnable {
}
