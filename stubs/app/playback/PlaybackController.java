package app.playback;

/** Stands for ExoPlayer's player state updater used by its AudioFocusManager. */
public interface PlaybackController {
    void updateState(int playWhenReadyChange, int reason, int state);

    int readState();
}
