// r2core-stub
// Stand-in for AndroidSVG (com.caverock.androidsvg) SVG.SvgElementBase, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.svg;

public class SvgElement extends SvgObject {
    public String id;
}
