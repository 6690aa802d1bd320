package player;

import media.FilterDialogTask;
import source.MediaId;

/** Stands for ExoPlayer's PlaybackInfo (timeline, media period id, requested position). */
public final class PlaybackInfo {
    public FilterDialogTask timeline;
    public MediaId mediaId;
    public long positionUs;
    public long requestedPositionUs;
}
