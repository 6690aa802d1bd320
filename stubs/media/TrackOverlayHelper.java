package media;

/** Stands for a Media3 effect pipeline stage that reports errors and redraws. */
public interface TrackOverlayHelper {
    void reportError(WrappedError error);

    void refresh();
}
