package app.media;

/** Stands for Media3's AssetLoader of one sequence item. */
public interface MediaLoader {
    void start();

    void release();
}
