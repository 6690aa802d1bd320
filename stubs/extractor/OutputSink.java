// coreA-stub
// Stand-in for the Media3 extractor API, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package extractor;

public interface OutputSink {
}
