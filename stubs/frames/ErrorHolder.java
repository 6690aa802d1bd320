package frames;

import media.TrackOverlayHelper;

/** Stands for a Media3 frame-processing task holder with its error reporter. */
public final class ErrorHolder {
    public TrackOverlayHelper reporter;
}
