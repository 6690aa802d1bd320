// Stand-in for MapLibre's FileSource, whose peer (the resource loader and tile cache) is in
// MapLibre's native renderer library (libmaplibre.so), which can't be loaded where the app runs
// under Robolectric. It replaces the library class of the same name: one shared instance that keeps
// the settings the native side would get (tile server, API key and base URL, resource transform,
// activation) and the cache paths, worked out at once instead of on an AsyncTask. It loads nothing.
package org.maplibre.android.storage;

import android.content.Context;

import org.maplibre.android.MapLibre;
import org.maplibre.android.util.TileServerOptions;

public class FileSource {
    private static String resourcesCachePath;
    private static String internalCachePath;
    private static FileSource INSTANCE;

    private TileServerOptions tileServerOptions;
    private String apiKey;
    private String apiBaseUrl;
    private ResourceTransformCallback resourceTransform;
    private int activations;
    final String cachePath;

    public interface ResourceTransformCallback {
        String onURL(int kind, String url);
    }

    public interface ResourcesCachePathChangeCallback {
        void onSuccess(String path);

        void onError(String message);
    }

    public static synchronized FileSource getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new FileSource(getResourcesCachePath(context));
        }
        return INSTANCE;
    }

    private FileSource(String cachePath) {
        this.cachePath = cachePath;
        this.apiKey = MapLibre.getApiKey();
        this.tileServerOptions = MapLibre.getTileServerOptions();
        this.apiBaseUrl = tileServerOptions != null ? tileServerOptions.getBaseURL() : null;
    }

    public static void initializeFileDirsPaths(Context context) {
        getResourcesCachePath(context);
        getInternalCachePath(context);
    }

    public static synchronized String getResourcesCachePath(Context context) {
        if (resourcesCachePath == null) {
            resourcesCachePath = context.getFilesDir().getAbsolutePath();
        }
        return resourcesCachePath;
    }

    public static synchronized String getInternalCachePath(Context context) {
        if (internalCachePath == null) {
            internalCachePath = context.getCacheDir().getAbsolutePath();
        }
        return internalCachePath;
    }

    public synchronized void setTileServerOptions(TileServerOptions options) {
        this.tileServerOptions = options;
        this.apiBaseUrl = options != null ? options.getBaseURL() : null;
    }

    public synchronized void activate() {
        activations++;
    }

    public synchronized void deactivate() {
        if (activations > 0) {
            activations--;
        }
    }

    public synchronized void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public synchronized void setApiBaseUrl(String baseUrl) {
        this.apiBaseUrl = baseUrl;
    }

    public synchronized void setResourceTransform(ResourceTransformCallback callback) {
        this.resourceTransform = callback;
    }
}
