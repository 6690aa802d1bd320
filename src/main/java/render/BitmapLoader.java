/*
 * Supplies bitmaps to the renderer as a TileSource. decodeBitmap and loadSvgBitmap share
 * ResourceBitmap.cache, keyed by an int and holding each bitmap with a use count: a hit bumps the
 * count and returns the cached bitmap, a miss decodes and stores it with count 1. The tile methods
 * build DeviceRegistry tiles in RGB_565, reusing the bitmap from DeviceRegistry.getCachedBitmap
 * when there is one. openAsset opens files from the context's assets. loadSvgBitmap reads
 * instance.context, so instance must be a loader built with a Context before SVG loading runs.
 */
package render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.Pair;

import app.core.DeviceDao;
import display.DisplayScale;
import graphics.BasicColor;
import graphics.CorruptedStreamException;
import graphics.TileSource;
import app.health.PrefsProvider;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Object responsible for loading bitmap resources for the renderer,
 * either from assets or from a resource input stream.
 **/
public final class BitmapLoader implements TileSource {

    /**
     * Shared loader; the class-load value has no Context, so code that reads instance.context
     * needs it replaced first.
     */
    public static BitmapLoader instance;

    static {
        // With a null context the constructor leaves DisplayScale untouched.
        instance = new BitmapLoader(null);
    }

    public final Context context;

    public static final Bitmap.Config configRgb565 = Bitmap.Config.RGB_565;
    public static final Bitmap.Config configArgb8888 = Bitmap.Config.ARGB_8888;

    public static final Bitmap.Config configAlpha8 = Bitmap.Config.ALPHA_8;

    /**
     * A non-null context publishes the screen density to DisplayScale.deviceScaleFactor, under
     * that class's lock so readers synchronised on it see the new value.
     */
    public BitmapLoader(Context context) {
        this.context = context;
        if (context != null) {
            float scale = context.getResources().getDisplayMetrics().density;
            synchronized (DisplayScale.class) {
                DisplayScale.deviceScaleFactor = scale;
            }
        }
    }

    /**
     * Returns packed ARGB ints with alpha in the top byte; any constant without a case throws
     * IllegalArgumentException.
     */
    public static int colorValue(BasicColor color) {
        switch (color) {
            case WHITE: return 0xffffffff;
            case BLACK: return 0xff000000;
            case RED: return 0xffff0000;
            case GREEN: return 0xff00ff00;
            case BLUE: return 0xff0000ff;
            case TRANSPARENT: return 0x00000000;
            default:
                throw new IllegalArgumentException("unknown color: " + color);
        }
    }

    /**
     * Returns a cached or newly decoded bitmap for the supplied resource
     * input stream, scaled when the computed size differs.
     */
    public final ResourceBitmap decodeBitmap(
            InputStream bis, float bitmapScale, int width,
            int height, int percent, int cacheKey) throws IOException {

        ResourceBitmap builder = new ResourceBitmap();
        HashMap<Integer, Pair<Bitmap, Integer>> cache
                = ResourceBitmap.cache;

        // Lookup, decode and store all run under the cache lock, so two calls with the same key
        // cannot both decode, but a slow decode blocks every other cache user.
        synchronized (cache) {
            Pair<Bitmap, Integer> pair = cache.get(cacheKey);
            if (pair != null) {
                // Pair is immutable, so the count is bumped by replacing the entry; a count of 2
                // becomes 3 and the same Bitmap object is shared.
                cache.put(cacheKey, new Pair<>(pair.first, pair.second + 1));
                builder.bitmap = pair.first;
                return builder;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = configArgb8888;

            final Bitmap BITMAP = BitmapFactory.decodeStream(bis, null, options);

            if (BITMAP != null) {

                // The target size comes from PrefsProvider.scaledSize, given the decoded size and
                // the caller's scale, width, height and percent.
                float [] dimens = PrefsProvider.scaledSize(
                        BITMAP.getWidth(), BITMAP.getHeight(),
                        bitmapScale, width, height, percent);

                int dW = (int)dimens[0];
                int dH = (int)dimens[1];

                // The float sizes are truncated by the casts, so a computed 64.7 on a
                // 64-pixel-wide image gives 64 and no rescale is made.
                if ((dW != BITMAP.getWidth() || dH != BITMAP.getHeight())) {
                    builder.bitmap = Bitmap.createScaledBitmap(BITMAP, dW, dH, true);
                } else {
                    builder.bitmap = BITMAP;
                }

                // A fresh entry starts at count 1 whether or not the bitmap was rescaled.
                pair = new Pair<>(builder.bitmap, 1);
                cache.put(cacheKey, pair);

                return builder;
            }
            // A null result from decodeStream stores nothing in the cache.
            throw new IOException("BitmapFactory failed to decodeStream");
        }
    }

    public final DeviceDao createCanvas() {
        return new DeviceDao(new Canvas());
    }

    /**
     * Each tile is stamped with the current time; a new tileSize-square RGB_565 bitmap is
     * allocated only when no cached one exists.
     */
    public final DeviceRegistry createBlankTile(int tileSize) {
        DeviceRegistry
                tile = new DeviceRegistry();
        tile.timestamp = System.currentTimeMillis();
        tile.bitmap = DeviceRegistry.getCachedBitmap(tileSize);
        if(tile.bitmap == null) {
            tile.bitmap = Bitmap.createBitmap(
                    tileSize,
                    tileSize,
                    configRgb565);
        }
        return tile;
    }

    public final DeviceRegistry decodeTile(
            FileInputStream fis, int tileSize) {
        DeviceRegistry
                tile = new DeviceRegistry();
        tile.timestamp = System.currentTimeMillis();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = configRgb565;
            // For inBitmap reuse the decode must be mutable, and sample size 1 keeps the decoded
            // size equal to the stream's image size.
            if(DeviceRegistry.getCachedBitmap(tileSize) != null) {
                options.inMutable=true;
                options.inSampleSize = 1;
                options.inBitmap = DeviceRegistry.getCachedBitmap(tileSize);
            }
            tile.bitmap = BitmapFactory.decodeStream(fis, null, options);
            // Throws if nothing was decoded
            int sIZE = tile.bitmap.getWidth();

        } catch (Exception e) {

            // Reached by a decode exception or a null bitmap; the tile is emptied, the stream goes
            // to rd.a_2.a, the tile is released and the cause is wrapped in
            // CorruptedStreamException.
            DeviceRegistry.logger.info("TILEBITMAP ERROR " + e.toString());

            tile.bitmap = null;
            rd.a_2.a(fis);
            tile.release();

            throw new CorruptedStreamException("Corrupted bitmap input stream", e);
        }
        return tile;
    }

    public final InputStream openAsset(String resource)
            throws FileNotFoundException {
        // Resource names are resolved relative to the assets root.
        final String ALT = "";
        String DIR = TextUtils.isEmpty(ALT) ? "" : ALT;
        String normalized = a2.e_2.q(new StringBuilder(), DIR, resource);
        try {
            // Any IOException from the asset manager is turned into FileNotFoundException naming
            // the looked-up path, so callers handle one exception type.
            return context.getAssets().open(normalized);
        } catch (IOException e) {
            throw new FileNotFoundException(a2.e_2.C("invalid resource: ", normalized));
        }
    }

    public final ScanTask loadSvgBitmap(InputStream bis, float bitmapScale, int width,
                                        int height, int percent, int cacheKey
                         )
            throws IOException {
        ScanTask builder = new ScanTask();
        Bitmap bitmap;
        HashMap<Integer, Pair<Bitmap, Integer>> cache =
                ResourceBitmap.cache;

        // Uses the same counted cache and lock as decodeBitmap, so a key shared by both methods
        // returns whichever bitmap was stored first.
        synchronized (cache) {
            Pair<Bitmap, Integer> pair = cache.get(cacheKey);
            if (pair != null) {
                cache.put(cacheKey, new Pair<>(pair.first, pair.second + 1));
                builder.bitmap = pair.first;
                return builder;
            }
            // Reading the store's logger makes sure the store is initialised
            Logger logger = SvgCacheStore.logger;
            FileInputStream fis = null;
            try {
                // A miss first tries a PNG in the app's private files named after the key, for
                // example "svg-42.png" for key 42.
                fis = instance.context.openFileInput("svg-" + cacheKey + ".png");
                bitmap = BitmapFactory.decodeStream(fis);
            } catch (FileNotFoundException ex) {
                bitmap = null;
            } finally {
                rd.a_2.a(fis);
            }

            if(bitmap == null) {

                // Only when no stored PNG could be decoded is the SVG stream rendered at the
                // requested scale and size.
                bitmap = ScanTask.decodeSvg(bis, bitmapScale, width,
                        height, percent);

                androidx.emoji2.text.i r = new androidx.emoji2.text.i();

                // Hand the decoded bitmap to a background task
                r.d = cacheKey;
                r.g = bitmap;
                // The thread runs apart from the cache lock; the bitmap is cached below whatever
                // that task does.
                new Thread(r).start();

            }

            // Bitmaps from the stored PNG and from SVG decoding both enter the cache with count 1.
            pair = new Pair<>(bitmap, 1);

            cache.put(cacheKey, pair);

            builder.bitmap = bitmap;

            return builder;

        }
    }
}
