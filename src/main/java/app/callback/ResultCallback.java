package app.callback;

/**
 * Receives the outcome of a request. onResult and onRangeResult carry the request serial so a
 * receiver can tell which request a result belongs to.
 */
public interface ResultCallback {
    /**
     * Called with the complete result of a request.
     *
     * @param requestSerial the serial of the request.
     * @param fullContent   the complete content.
     */
    void onResult(int requestSerial, String fullContent);

    /**
     * Called with a partial result of a request.
     *
     * @param requestSerial    the serial of the request.
     * @param accumulatedChars the total characters accumulated so far.
     * @param partialContent   the partial content.
     */
    void onRangeResult(int requestSerial, int accumulatedChars, String partialContent);

    /**
     * Called when the request fails.
     *
     * @param errorMessage the error description to display.
     */
    void onError(String errorMessage);
}
