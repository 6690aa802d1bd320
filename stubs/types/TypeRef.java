// coreA-stub
// Stand-in for the Kotlin reflection type model (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package types;

public interface TypeRef {
    Constructor getConstructor();

    interface Constructor {
        java.util.Collection getParameters();
    }

}
