// r2core-stub
// Stand-in for AndroidSVG (com.caverock.androidsvg) SVGParser, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.svg;

import java.io.InputStream;

public class TickPipeline {
    public app.core.DispatchHolder document;
    public Object currentNode;
    public boolean skipping;
    public boolean capturingText;
    public String captureTag;
    public StringBuilder capturedText;
    public boolean inStyle;
    public StringBuilder styleText;

    public void parse(InputStream inputStream) throws ParseException {
        throw new ParseException("SVG parsing is not part of this build");
    }
}
