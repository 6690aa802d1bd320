// coreA-stub
// Stand-in for androidx accessibility node provider internals, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package accessibility;

public class NodeProviderWrapper {
    public NodeProviderWrapper(Object p0) {
    }

}
