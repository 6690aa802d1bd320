// coreA-stub
// Stand-in for mapsforge/AndroidX graphics helpers, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package graphics;

public interface TextFontStyle {
    static Object values() {
        throw new UnsupportedOperationException();
    }

    Object BOLD = null;

    Object BOLD_ITALIC = null;

    Object ITALIC = null;

    Object NORMAL = null;

}
