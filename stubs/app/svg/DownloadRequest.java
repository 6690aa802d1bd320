// r2core-stub
// Stand-in for AndroidSVG (com.caverock.androidsvg) SVG.SvgContainer, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.svg;

import java.util.List;

public interface DownloadRequest {
    List getChildren();
}
