package frames;

import media.WrappedError;

/** Stands for Media3's VideoFrameProcessor.Listener (errors and status). */
public interface ErrorListener {
    void onError(WrappedError error);

    void onStatus(Object first, Object second);
}
