package player;

import java.util.List;

/** Stands for ExoPlayerImpl's playback-info bookkeeping. */
public final class PlaybackController {
    public int pendingCount;
    public int pendingValue;
    public boolean pendingFlag;
    public PlaybackInfo lastState;
    public List trackHolders;
    public int pendingWindowIndex;
    public long pendingPositionMs;
    public final Timeline period = new Timeline();

    /**
     * Always throws, unlike ExoPlayerImpl, which applies the new playback info.
     */
    public void updateState(PlaybackInfo info, int reason, boolean discontinuity, int discontinuityReason, long positionUs) {
        throw new UnsupportedOperationException("Media3 playback is not part of this app");
    }
}
