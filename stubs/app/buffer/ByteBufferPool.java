package app.buffer;

/** Stands for a zxing-android-embedded camera/scanner class (shrunk name) that the library part merged into app.camera uses; nothing in the app builds that part. Here: the PreviewCallback handed to a one-shot preview request. */
public abstract class ByteBufferPool {
}
