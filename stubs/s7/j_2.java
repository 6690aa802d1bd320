// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package s7;

public class j_2 {
    public Object b;

    public Object c;

    public Object d;

    public j_2(int p0, int p1, int p2) {
    }

}
