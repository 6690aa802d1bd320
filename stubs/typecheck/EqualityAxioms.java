// coreA-stub
// Stand-in for the Kotlin reflection type checker (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package typecheck;

public interface EqualityAxioms {
    boolean areEqual(types.TypeConstructor p0, types.TypeConstructor p1);

}
