// coreA-stub
// Stand-in for Kotlin function types, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package functions;

public interface NoArgFunction {
    Object invoke();

}
