package transform;

import app.core.DispatchHolder;

/** Stands for Media3's video sample pipeline; dispatch holds its error consumer. */
public final class PipelineHolder {
    public DispatchHolder dispatch;
}
