// r2core-stub
// Stand-in for AndroidSVG (com.caverock.androidsvg) SVGAndroidRenderer, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.svg;

import android.graphics.Canvas;

import java.util.Stack;

public class ChartView {
    public Canvas canvas;
    public Object svg;
    public Object state;
    public Object stateStack;
    public Stack elementStack;
    public Stack matrixStack;

    public void applyStyle(RenderState state, DefaultStyle style) {
        state.style = style;
    }

    public void beginRender() {
        canvas.save();
    }

    public void renderDocument(SvgDocument document, Section viewPort, Section viewBox, AspectRatio aspectRatio) {
        throw new UnsupportedOperationException("SVG rendering is not part of this build");
    }

    public void endRender() {
        canvas.restore();
    }
}
