package media;

/** Stands for Media3 MediaItem.Builder. */
public final class MediaItemBuilder {
    public ClippingBuilder clipping;

    public MediaItem build() {
        MediaItem item = new MediaItem();
        item.clipping = new Clipping(clipping);
        return item;
    }
}
