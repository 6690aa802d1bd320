// coreA-stub
// Stand-in for the mapsforge map projection, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package projection;

public interface MapProjection {
    static double pixelY(double p0, long p1) {
        throw new UnsupportedOperationException();
    }

    static double pixelX(double p0, long p1) {
        throw new UnsupportedOperationException();
    }

    static long mapSize(byte p0, int p1) {
        throw new UnsupportedOperationException();
    }

    static double fromPixelX(double p0, long p1) {
        throw new UnsupportedOperationException();
    }

    static double fromPixelY(double p0, long p1) {
        throw new UnsupportedOperationException();
    }

}
