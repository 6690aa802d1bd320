// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Media3 EditedMediaItem (media item, remove audio, remove video, duration, frame rate, effects).
package s3;

public class v_2 {
    public final w1.c0_2 mediaItem;
    public final x_2 effects;

    public v_2(w1.c0_2 mediaItem, boolean removeAudio, boolean removeVideo, long durationUs, int frameRate, x_2 effects) {
        this.mediaItem = mediaItem;
        this.effects = effects;
    }
}
