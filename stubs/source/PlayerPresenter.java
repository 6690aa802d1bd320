package source;

import seek.PlayerPosition;

/** Stands for a media player's position presenter. */
public final class PlayerPresenter {
    public PlayerPosition current;
    public Object pending;
    public long currentUs;
    public boolean isLive;
    public boolean seeking;
    public int state;
    public boolean attached;
    public PositionRenderer renderer;

    public void reload() {
        throw new UnsupportedOperationException("Media3 playback is not part of this app");
    }
}
