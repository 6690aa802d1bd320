package player;

import media.FilterDialogTask;

/** Stands for ExoPlayer's MediaSourceHolderSnapshot. */
public final class TrackHolder {
    public FilterDialogTask window;
}
