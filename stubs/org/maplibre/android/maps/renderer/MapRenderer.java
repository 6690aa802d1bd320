// Stand-in for MapLibre's MapRenderer, whose peer (the OpenGL renderer) is in MapLibre's native
// renderer library (libmaplibre.so), which can't be loaded where the app runs under Robolectric. It
// replaces the library class of the same name. create() hands MapView a renderer whose view is a plain
// View instead of a GL surface: it draws nothing, and it reports the "surface" as created while the
// view is attached and shown (which is when MapView sets up its MapLibreMap) and as resized with the
// view. Frames requested by NativeMapView are counted for the fps listener and capped by
// setMaximumFps, as the native renderer does, without rendering anything.
package org.maplibre.android.maps.renderer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapLibreMapOptions;

public abstract class MapRenderer implements MapRendererScheduler {
    private final float pixelRatio;
    private final String localIdeographFontFamily;
    private MapLibreMap.OnFpsChangedListener onFpsChangedListener;
    private long expectedRenderTime;
    private long lastFrame;
    private long timeElapsed;
    private boolean swapBehaviorFlush;
    boolean hasSurface;
    int surfaceWidth;
    int surfaceHeight;

    public enum RenderingRefreshMode {
        WHEN_DIRTY,
        CONTINUOUS
    }

    public static MapRenderer create(MapLibreMapOptions options, Context context, Runnable initCallback) {
        return new ViewMapRenderer(context, options.getLocalIdeographFontFamily(), initCallback);
    }

    public MapRenderer(Context context, String localIdeographFontFamily) {
        this.pixelRatio = context.getResources().getDisplayMetrics().density;
        this.localIdeographFontFamily = localIdeographFontFamily;
    }

    public abstract View getView();

    public void onStart() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public abstract void setRenderingRefreshMode(RenderingRefreshMode mode);

    public abstract RenderingRefreshMode getRenderingRefreshMode();

    public void setOnFpsChangedListener(MapLibreMap.OnFpsChangedListener listener) {
        this.onFpsChangedListener = listener;
    }

    protected void onSurfaceCreated(Surface surface) {
        hasSurface = true;
    }

    protected void onSurfaceChanged(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    protected void onSurfaceDestroyed() {
        hasSurface = false;
    }

    /** One frame: nothing is drawn; a frame sooner than the maximum fps allows is dropped. */
    protected void onDrawFrame() {
        long now = System.nanoTime();
        if (lastFrame > 0 && now - lastFrame < expectedRenderTime) {
            return;
        }
        lastFrame = now;
        if (onFpsChangedListener != null) {
            if (timeElapsed > 0) {
                onFpsChangedListener.onFpsChanged(1E9 / (now - timeElapsed));
            }
            timeElapsed = now;
        }
    }

    public void setSwapBehaviorFlush(boolean flush) {
        this.swapBehaviorFlush = flush;
    }

    public void setMaximumFps(int fps) {
        if (fps <= 0) {
            return;
        }
        expectedRenderTime = (long) (1E9 / fps);
    }

    /** The renderer create() gives MapView: a plain view in place of the GL surface. */
    private static final class ViewMapRenderer extends MapRenderer {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final ConcurrentLinkedQueue<Runnable> events = new ConcurrentLinkedQueue<>();
        private final Runnable frameTask = this::frame;
        private final Runnable eventsTask = this::runEvents;
        private final Runnable initCallback;
        private final SurfaceStandIn view;
        private RenderingRefreshMode mode = RenderingRefreshMode.WHEN_DIRTY;
        private boolean paused;
        private boolean framePending;

        ViewMapRenderer(Context context, String localIdeographFontFamily, Runnable initCallback) {
            super(context, localIdeographFontFamily);
            this.initCallback = initCallback;
            this.view = new SurfaceStandIn(context, this);
        }

        @Override
        public View getView() {
            return view;
        }

        @Override
        public void onPause() {
            paused = true;
        }

        @Override
        public void onResume() {
            paused = false;
            if (mode == RenderingRefreshMode.CONTINUOUS) {
                requestRender();
            }
        }

        @Override
        public void onDestroy() {
            handler.removeCallbacksAndMessages(null);
            if (hasSurface) {
                onSurfaceDestroyed();
            }
        }

        @Override
        public void setRenderingRefreshMode(RenderingRefreshMode mode) {
            this.mode = mode;
            if (mode == RenderingRefreshMode.CONTINUOUS) {
                requestRender();
            }
        }

        @Override
        public RenderingRefreshMode getRenderingRefreshMode() {
            return mode;
        }

        @Override
        public void requestRender() {
            if (framePending || paused || !hasSurface) {
                return;
            }
            framePending = true;
            handler.post(frameTask);
        }

        private void frame() {
            framePending = false;
            if (paused || !hasSurface) {
                return;
            }
            onDrawFrame();
            if (mode == RenderingRefreshMode.CONTINUOUS) {
                requestRender();
            }
        }

        /** Events run in order on the main thread, which stands in for the render thread. */
        @Override
        public void queueEvent(Runnable runnable) {
            events.add(runnable);
            handler.post(eventsTask);
        }

        private void runEvents() {
            Runnable event;
            while ((event = events.poll()) != null) {
                event.run();
            }
        }

        @Override
        public void waitForEmpty() {
            handler.removeCallbacks(eventsTask);
            runEvents();
        }

        void surfaceShown() {
            if (!hasSurface) {
                onSurfaceCreated(null);
                initCallback.run();
                if (view.getWidth() > 0 && view.getHeight() > 0) {
                    onSurfaceChanged(view.getWidth(), view.getHeight());
                }
            }
        }
    }

    /** Stands where the GL surface view would be; it draws nothing. */
    private static final class SurfaceStandIn extends View {
        private final ViewMapRenderer renderer;

        SurfaceStandIn(Context context, ViewMapRenderer renderer) {
            super(context);
            this.renderer = renderer;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (isShown()) {
                renderer.surfaceShown();
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            if (renderer.hasSurface) {
                renderer.onSurfaceDestroyed();
            }
            super.onDetachedFromWindow();
        }

        @Override
        public void onVisibilityAggregated(boolean isVisible) {
            super.onVisibilityAggregated(isVisible);
            if (isVisible && isAttachedToWindow()) {
                renderer.surfaceShown();
            } else if (!isVisible && renderer.hasSurface) {
                renderer.onSurfaceDestroyed();
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (renderer.hasSurface) {
                renderer.onSurfaceChanged(w, h);
            }
        }
    }
}
