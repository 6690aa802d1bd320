// coreA-stub
// Stand-in for androidx accessibility node providers, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package nodes;

public interface NodeInfoSource {
}
