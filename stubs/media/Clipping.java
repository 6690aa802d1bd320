package media;

/** Stands for Media3 MediaItem.ClippingConfiguration: where playback of an item starts, in ms. */
public final class Clipping {
    public final long startPosition;

    public Clipping(ClippingBuilder builder) {
        this.startPosition = builder.startPosition;
    }

    public ClippingBuilder buildUpon() {
        ClippingBuilder b = new ClippingBuilder();
        b.startPosition = startPosition;
        return b;
    }
}
