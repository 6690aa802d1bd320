package frames;

/** Stands for Media3's task executor error path. */
public interface SafeRunner {
    void handleError(Exception error);
}
