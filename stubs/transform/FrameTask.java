package transform;

import app.core.DispatchHolder;

/** Stands for Media3's frame-processor wrapper; dispatch holds its error consumer. */
public final class FrameTask {
    public DispatchHolder dispatch;
}
