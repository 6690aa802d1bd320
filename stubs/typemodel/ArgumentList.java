// coreA-stub
// Stand-in for the Kotlin reflection type-system markers (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package typemodel;

public interface ArgumentList extends typemodel.ArgumentListMarker {
    Object get(int p0);

    int size();

}
