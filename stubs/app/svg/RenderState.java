// r2core-stub
// Stand-in for AndroidSVG (com.caverock.androidsvg) SVGAndroidRenderer.RendererState, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.svg;

public class RenderState {
    public Section viewPort;
    public boolean directRendering;
    public DefaultStyle style;

    public RenderState() {
    }

    public RenderState(RenderState other) {
        this.viewPort = other.viewPort;
        this.directRendering = other.directRendering;
        this.style = other.style;
    }
}
