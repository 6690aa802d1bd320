// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Media3 VideoEncoderSettings (bitrate, bitrate mode, profile, level-or-flag).
package s3;

public final class i1_2 {
    public final int bitrate;

    public i1_2(int bitrate, int bitrateMode, int profile, boolean enableHighQualityTargeting) {
        this.bitrate = bitrate;
    }
}
