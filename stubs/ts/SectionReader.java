// coreA-stub
// Stand-in for the Media3 MPEG-TS extractor, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package ts;

public interface SectionReader {
    void init(common.TimeAdjuster adjuster, extractor.OutputSink output, ts.TrackIds trackIds);
    void consume(common.ByteReader section);
}
