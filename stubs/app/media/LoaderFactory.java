package app.media;

import android.os.Looper;

/** Stands for Media3's AssetLoader.Factory. */
public interface LoaderFactory {
    MediaLoader createLoader(SequenceItem item, Looper looper, DeviceListTask listener, Object settings);
}
