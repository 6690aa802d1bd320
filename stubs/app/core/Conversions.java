// coreA-stub
// Stand-in for statics the shrinker merged from kotlin-reflect (variance conversion) and the
// Media3 subtitle parser (cue delivery). Only the members the app code names.
package app.core;

public interface Conversions {
    static typemodel.VarianceMarker toVarianceMarker(types.Variance p0) {
        throw new UnsupportedOperationException();
    }

    static void deliverCues(timeline.CueTimeline p0, subtitles.OutputOptions p1, common.CueConsumer p2) {
        throw new UnsupportedOperationException();
    }

}
