package app.media;

import java.util.List;

/** Stands for Media3's SequenceAssetLoader: the items, the current loader and the loop state. */
public final class DeviceListTask {
    public boolean released;
    public long currentDuration;
    public MediaLoader currentLoader;
    public boolean itemPrepared;
    public int currentIndex;
    public List items;
    public int loopCount;
    public LoaderFactory loaderFactory;
    public Object settings;

    public void finishCurrentItem() {
        throw new UnsupportedOperationException("Media3 Transformer is not part of this app");
    }

    /**
     * Always throws, unlike Media3's SequenceAssetLoader, which passes the error on to its
     * listener.
     */
    public void onError(GattSession error) {
        throw new UnsupportedOperationException("Media3 Transformer is not part of this app");
    }
}
