/*
 * Here the builder has only public fields, with no setters and no build(), unlike Media3's
 * builder.
 */
package transform;

import media.MediaItem;

/** Stands for Media3 EditedMediaItem.Builder. */
public final class EditedItemBuilder {
    public MediaItem mediaItem;
    public boolean removeAudio;
    public boolean removeVideo;
    public long durationUs;
    public int frameRate;
    public Object effects;
}
