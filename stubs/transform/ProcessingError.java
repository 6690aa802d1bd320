package transform;

/** Stands for Media3's ExportException built from a frame-processing error. */
public final class ProcessingError extends Exception {
    public final int errorCode;

    public ProcessingError(String message, Throwable cause, int errorCode, int flags) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
