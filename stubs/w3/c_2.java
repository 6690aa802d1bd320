// coreA-stub
// Stand-in for RecyclerView internals, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package w3;

public interface c_2 {
    java.util.List a = null;

    java.util.List d = null;

    Config j = null;

    interface Config {
        Holder b = null;
    }

    interface Holder {
        Object g = null;
    }

}
