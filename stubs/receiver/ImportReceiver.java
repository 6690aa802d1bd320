package receiver;

import java.io.Serializable;

/**
 * Stands for a shrunk library callback interface that DatabaseInitializer (a merged class)
 * implements: one call with a result code and a payload. Nothing in the app calls it.
 */
public interface ImportReceiver {
    void receive(int code, Serializable data);
}
