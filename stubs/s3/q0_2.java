// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Media3 MuxerWrapper (output path, muxer factory, listener, mode, format, clock).
package s3;

public final class q0_2 {
    public final String outputPath;

    public q0_2(String outputPath, l.o_2 muxerFactory, Object listener, int mode, Object format, Object clock) {
        this.outputPath = outputPath;
    }
}
