// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package s3;

public interface j_2 {
    s3.q_2 c(w1.o_2 p0) throws s3.h0_2;

    s3.q_2 d(w1.o_2 p0, android.view.Surface p1, boolean p2) throws s3.h0_2;

    void setActiveKeys(java.util.Set keys);

    double evaluate(double x);

    s3.d k(s3.v_2 request, android.os.Looper looper, s3.c_2 callback, s3.a_2 settings);

}
