// Stand-in for an R8-merged zxing-android-embedded camera callback (CameraInstance/CaptureManager
// internals) built by NavButtonController's unused second constructor and by ScanCaptureController.
// d_2 is the object it was built for.
package a0;

public final class a_2 implements Runnable {
    public final int kind;
    public final Object d_2;

    public a_2(int kind, Object owner) {
        this.kind = kind;
        this.d_2 = owner;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("zxing camera callback " + kind + " is not part of this build");
    }
}
