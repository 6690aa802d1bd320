package transform;

import media.MediaItem;

/** Stands for Media3 EditedMediaItem: a media item with its export edits. */
public final class EditedItem {
    public final MediaItem mediaItem;
    public final boolean removeAudio;
    public final boolean removeVideo;
    public final long durationUs;
    public final int frameRate;
    public final Object effects;

    /**
     * Media3 keeps this constructor private, so an EditedMediaItem comes only from its Builder;
     * here it is public.
     */
    public EditedItem(MediaItem mediaItem, boolean removeAudio, boolean removeVideo, long durationUs, int frameRate, Object effects) {
        this.mediaItem = mediaItem;
        this.removeAudio = removeAudio;
        this.removeVideo = removeVideo;
        this.durationUs = durationUs;
        this.frameRate = frameRate;
        this.effects = effects;
    }

    public EditedItemBuilder buildUpon() {
        EditedItemBuilder b = new EditedItemBuilder();
        b.mediaItem = mediaItem;
        b.removeAudio = removeAudio;
        b.removeVideo = removeVideo;
        b.durationUs = durationUs;
        b.frameRate = frameRate;
        b.effects = effects;
        return b;
    }
}
