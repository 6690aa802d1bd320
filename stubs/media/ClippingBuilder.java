package media;

/** Stands for Media3 MediaItem.ClippingConfiguration.Builder. */
public final class ClippingBuilder {
    public long startPosition;
}
