// coreA-stub
// Stand-in for Media3 text layout spans, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package layout;

public class SpanEntry {
    public int position;
}
