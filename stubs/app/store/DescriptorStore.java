// coreA-stub
// Stand-in for the mapsforge tile caches (TileCache levels), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package app.store;

public interface DescriptorStore {
    void setActiveKeys(java.util.Set p0);

    boolean contains(app.ui.dirmap.DirectoryKey p0);

    void put(app.ui.dirmap.DirectoryKey p0, app.descriptor.Descriptor p1);

    void addListener(app.listeners.ListenerHandle p0);

    app.descriptor.Descriptor get(app.ui.dirmap.DirectoryKey p0);

    void removeListener(app.listeners.ListenerHandle p0);

}
