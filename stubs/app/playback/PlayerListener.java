package app.playback;

/** Stands for AudioFocusManager's PlayerControl (the player it reports to). */
public final class PlayerListener {
    public PlaybackController player;
}
