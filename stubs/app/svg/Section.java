// r2core-stub
// Stand-in for AndroidSVG (com.caverock.androidsvg) SVG.Box, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.svg;

public class Section {
    public float minX;
    public float minY;
    public float width;
    public float height;

    public Section(float minX, float minY, float width, float height) {
        this.minX = minX;
        this.minY = minY;
        this.width = width;
        this.height = height;
    }

    public Section(Section other) {
        this(other.minX, other.minY, other.width, other.height);
    }
}
