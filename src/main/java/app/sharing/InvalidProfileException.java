package app.sharing;

/** A shared device's track status lacks a profile section its charts need; the message names it. */
public final class InvalidProfileException extends Exception {
    public InvalidProfileException(String message) {
        super(message);
    }

    public InvalidProfileException(String message, Throwable cause) {
        super(message, cause);
    }
}
