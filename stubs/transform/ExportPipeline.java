package transform;

import mediautil.TrackedState;

/** Stands for Media3 Transformer's internal export state machine (TransformerInternal), as BackgroundTask kind 14 reads it. */
public final class ExportPipeline {
    public TrackedState progressState;
    public Object currentExport;
    public int state;
    public Exporter exporter;
    public CompositionBuilder compositionBuilder;

    /** Ends the export: back to the idle state with nothing running. */
    public static void finish(ExportPipeline pipeline) {
        pipeline.state = 0;
        pipeline.currentExport = null;
        pipeline.exporter = null;
    }
}
