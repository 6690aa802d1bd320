// coreA-stub
// Stand-in for MapLibre's Android location engine (AndroidLocationEngineImpl), merged into the
// app by the shrinker; its fields are package-private in the library.
package app.core;

public class LocationSource {
    public Object locationManager;
    public Object currentProvider;
}
