// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package app.task;

public class j0_2 {
    public Object d;

    public Object g;

    public j0_2(Object p0, boolean p1, int p2) {
    }

    public j0_2(s7.i p0, boolean p1, int p2) {
    }

}
