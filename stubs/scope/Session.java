// coreA-stub
// Stand-in for Kotlin reflection scopes (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package scope;

public interface Session {
    Object putValue(ids.Key p0, java.lang.Object p1);

    scope.Entry getEntry(ids.Key p0);

    Object moveEntry(ids.Key p0, ids.Tag p1, ids.Key p2);

    Object setState(ids.Key p0, values.Value p1);

    scope.Scope createChild(ids.Tag p0, ids.Key p1);

    void finish();

    Object results = null;

}
