// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Media3 DefaultVideoFrameProcessor: only its Factory.Builder().build().
package androidx.media3.effect;

public final class DefaultVideoFrameProcessor {
    private DefaultVideoFrameProcessor() {
    }

    public static final class Factory implements d2.v_2 {
        public static final class Builder {
            public Factory build() {
                return new Factory();
            }
        }
    }
}
