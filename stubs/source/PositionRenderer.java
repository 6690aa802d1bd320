package source;

/** Stands for the player UI that shows the position. */
public interface PositionRenderer {
    void render(long positionUs, boolean playing, boolean live);
}
