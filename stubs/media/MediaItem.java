package media;

/** Stands for Media3 MediaItem; only its clipping is read. */
public final class MediaItem {
    public Clipping clipping;

    public MediaItemBuilder buildUpon() {
        MediaItemBuilder b = new MediaItemBuilder();
        b.clipping = clipping.buildUpon();
        return b;
    }
}
