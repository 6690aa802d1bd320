// r2core-stub
// Stand-in for AndroidSVG (com.caverock.androidsvg) SVG.Svg (the root element), merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.svg;

import java.util.ArrayList;
import java.util.List;

public class SvgDocument extends SvgElement implements DownloadRequest {
    public Section viewBox;
    public SamplesCallback width;
    public SamplesCallback height;
    public AspectRatio aspectRatio;
    public Boolean directRendering;
    public final List children = new ArrayList();

    @Override
    public List getChildren() {
        return children;
    }
}
