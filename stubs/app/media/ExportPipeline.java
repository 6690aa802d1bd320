package app.media;

/** Stands for Media3 Transformer's internal pipeline; worker is its playback thread. */
public final class ExportPipeline {
    public TickErrorTask worker;
}
