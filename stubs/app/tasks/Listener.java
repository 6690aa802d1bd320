// coreA-stub
// Stand-in for Material color science (CAM16 viewing conditions), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package app.tasks;

public interface Listener {
    float[] whitePoint = null;

    static float backgroundLuminance() {
        throw new UnsupportedOperationException();
    }

    float[][] adaptationMatrix = null;

    void onEvent(int p0);

}
