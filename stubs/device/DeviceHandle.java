// coreA-stub
// Stand-in for Media3 Transformer device handles, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package device;

public interface DeviceHandle {
}
