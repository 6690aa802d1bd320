// Stands for a Media3 effect stage whose update step is posted after a short delay.
package w1;

public interface TrackOverlayHelper {
    void update();
}
