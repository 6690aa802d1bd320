// coreA-stub
// Stand-in for Kotlin reflection descriptors (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package h9;

public class l_2 {
    /** The declaration's name (RecordingRepository's merged deserializer names its debug label after it). */
    public String name;

    public String getName() {
        return name;
    }
}
