// r2core-stub
// Stand-in for AndroidSVG (com.caverock.androidsvg) SVG.Style (getDefaultStyle), merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.svg;

public class DefaultStyle {
    public static DefaultStyle create() {
        return new DefaultStyle();
    }
}
