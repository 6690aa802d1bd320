package frames;

import media.TrackOverlayHelper;

/** Stands for Media3's VideoFrameProcessingTaskExecutor with its listener. */
public final class TaskHolder {
    public TrackOverlayHelper overlay;
}
