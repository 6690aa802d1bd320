package util;

/** Stands for a Media3 error value handed to the frame-processor listener. */
public final class ErrorResult extends Exception {
}
