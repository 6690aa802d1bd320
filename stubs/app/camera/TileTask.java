package app.camera;

/** Stands for a zxing-android-embedded camera/scanner class (shrunk name) that the library part merged into app.camera uses; nothing in the app builds that part. Here: the pending open/configure task of a camera instance. */
public abstract class TileTask {
}
