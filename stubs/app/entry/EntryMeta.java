package app.entry;

/** Stands for a zxing-android-embedded camera/scanner class (shrunk name) that the library part merged into app.camera uses; nothing in the app builds that part. Here: CameraThread, which runs camera work on its own thread. */
public abstract class EntryMeta {
    public abstract void enqueue(Runnable task);
}
