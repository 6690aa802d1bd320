package media.store;

import java.io.IOException;

/** A sharing server call failed because the server rejected the API key (HTTP 401/403). */
public final class MediaException extends IOException {
    public MediaException(String message) {
        super(message);
    }
}
