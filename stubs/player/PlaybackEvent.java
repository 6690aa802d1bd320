package player;

/** Stands for ExoPlayer's PlaybackInfoUpdate. */
public final class PlaybackEvent {
    public int delta;
    public boolean flagged;
    public int value;
    public Object holder;
}
