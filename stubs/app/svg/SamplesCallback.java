// r2core-stub
// Stand-in for AndroidSVG (com.caverock.androidsvg) SVG.Length, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.svg;

public class SamplesCallback {
    public float value;
    public Session unit;

    public SamplesCallback(float value, Session unit) {
        this.value = value;
        this.unit = unit;
    }

    public float toFloat() {
        return value;
    }

    public float resolve(ChartView renderer, float fullSize) {
        return unit == Session.percent ? value * fullSize / 100.0f : value;
    }
}
