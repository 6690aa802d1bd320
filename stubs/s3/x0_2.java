// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Media3 TransformationRequest: b is the audio MIME type, c the video MIME type.
package s3;

public final class x0_2 {
    public final int outputHeight;
    public final int hdrMode;
    public final String b;
    public final String c;

    public x0_2(int outputHeight, int hdrMode, String audioMimeType, String videoMimeType) {
        this.outputHeight = outputHeight;
        this.hdrMode = hdrMode;
        this.b = audioMimeType;
        this.c = videoMimeType;
    }
}
