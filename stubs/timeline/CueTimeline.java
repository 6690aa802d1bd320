// coreA-stub
// Stand-in for Media3 subtitle timelines, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package timeline;

public class CueTimeline {
    public Object cues;

    public Object cueTimes;

    public Object sortedTimes;

}
