// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package b8;

public class a_2 {
    public byte[] a;

    public byte[] b;

    public a_2(byte[] p0, byte[] p1) {
    }

}
