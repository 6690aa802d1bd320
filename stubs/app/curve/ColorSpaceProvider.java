// coreA-stub
// Stand-in for AndroidX/Material path-interpolator curve parts, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package app.curve;

public interface ColorSpaceProvider {
    void addListener(app.listeners.ListenerHandle listener);

    app.descriptor.Descriptor get(app.ui.dirmap.DirectoryKey key);

    boolean contains(app.ui.dirmap.DirectoryKey key);

    void removeListener(app.listeners.ListenerHandle listener);

    void put(app.ui.dirmap.DirectoryKey key, app.descriptor.Descriptor descriptor);

}
