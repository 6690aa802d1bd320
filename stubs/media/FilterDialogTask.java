package media;

import player.Timeline;

/** Stands for Media3's Timeline. */
public class FilterDialogTask {
    /**
     * Always true here, unlike Media3's Timeline.
     */
    public boolean isEmpty() {
        return true;
    }

    public Timeline getPeriodByUid(Object uid, Timeline period) {
        throw new UnsupportedOperationException("Media3 playback is not part of this app");
    }
}
