// coreA-stub
// Stand-in for the Kotlin reflection type model (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package types;

public class TypeAttributes {
    public static types.TypeAttributes EMPTY;

    /** The name app/core/AppUtils.kt reads EMPTY under (kotlin-stub). */
    public static types.TypeAttributes empty;

    public TypeAttributes(java.util.List p0) {
    }

}
