package media;

/** Stands for Media3's VideoFrameProcessingException. */
public final class WrappedError extends Exception {
    public WrappedError(Throwable cause) {
        super(cause);
    }

    public static WrappedError wrap(Object cause) {
        if (cause instanceof WrappedError) return (WrappedError) cause;
        return new WrappedError(cause instanceof Throwable ? (Throwable) cause : new RuntimeException(String.valueOf(cause)));
    }
}
