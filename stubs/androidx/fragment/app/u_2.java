// Stand-in for kotlin.NoWhenBranchMatchedException, which the shrinker filed under this name.
package androidx.fragment.app;

public class u_2 extends kotlin.NoWhenBranchMatchedException {
    public u_2() {
        super();
    }
}
