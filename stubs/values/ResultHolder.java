// coreA-stub
// Stand-in for Kotlin reflection values (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package values;

public class ResultHolder {
    public ResultHolder(listeners.Listeners p0) {
    }

}
