// coreA-stub
// Stand-in for Kotlin reflection scopes (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package scope;

public interface Scope {
    void putValue(ids.Key key, Object value);

    scope.Entry getEntry(ids.Key key);

    void moveEntry(ids.Key fromKey, ids.Tag tag, ids.Key toKey);

    void setState(ids.Key key, values.Value state);

    scope.Scope createChild(ids.Tag tag, ids.Key sourceKey);

    void finish();

}
