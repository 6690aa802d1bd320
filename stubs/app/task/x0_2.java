// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package app.task;

public class x0_2 {
    public void z(int p0, boolean p1) {
        throw new UnsupportedOperationException();
    }

    public void B(int p0) {
        throw new UnsupportedOperationException();
    }

    public Object w(int p0) {
        throw new UnsupportedOperationException();
    }

    public boolean y(int p0) {
        throw new UnsupportedOperationException();
    }

    public x0_2(int p0) {
    }

}
