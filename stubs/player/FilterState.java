package player;

import media.FilterDialogTask;

/** Stands for Media3's PlaylistTimeline with its child timelines. */
public final class FilterState extends FilterDialogTask {
    public Object[] windows;
}
