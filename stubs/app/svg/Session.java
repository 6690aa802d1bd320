// r2core-stub
// Stand-in for AndroidSVG (com.caverock.androidsvg) SVG.Unit, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.svg;

public enum Session {
    px, em, ex, in, cm, mm, pt, pc, percent
}
