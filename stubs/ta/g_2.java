// coreA-stub
// Stand-in for Kotlin reflection (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package ta;

public interface g_2 {
    h9.t_2 h(xa.w_2 newType);

    h9.t_2 b(ga.g_2 name);

    h9.t_2 t(k9.x_2 parameter);

    h9.t_2 d(java.util.List list);

    h9.t_2 u(i9.h annotations);

    h9.t_2 a();

    h9.t_2 n();

    h9.t_2 i();

    h9.t_2 x();

    h9.t_2 w();

    h9.t_2 v();

    h9.t_2 k();

    h9.u_2 build();

    ta.f_2 c(ga.b_2 classId);

    void r(int first, int second);

    void s(int first, int second);

    void e(int first, int second);

    void f(int first, int second);

    void lock();

    void unlock();

    void q(int resultCode, Object obj);

}
