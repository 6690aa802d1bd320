// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package z1;

public class o_2 implements s3.d {
    public o_2(android.content.Context p0, s3.v_2 p1, i2.o_2 p2, s3.j_2 p3, java.lang.Object p4, android.os.Looper p5, s3.c_2 p6, z1.r_2 p7) {
    }

}
