// Stand-in for an R8-merged zxing-android-embedded camera runnable (CameraInstance internals) that
// the shrinker folded into NavButtonController's second constructor. No screen builds that
// constructor; only the constructor the app code names is here.
package c6;

public final class e_2 implements Runnable {
    public final int kind;
    public final Object owner;

    public e_2(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("zxing camera runnable " + kind + " is not part of this build");
    }
}
