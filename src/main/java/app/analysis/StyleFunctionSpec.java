/*
 * Plain mutable holder with public fields and no behaviour. Numbers default to -1, except the
 * offset and pivot fields, which default to 0. name and key default to null, enabled to false and
 * type to "piecewise".
 */
package app.analysis;

public final class StyleFunctionSpec {
    public int stopIndex = -1;
    public String name = null;
    public int count = -1;
    public int size = -1;
    public double minValue = -1;
    public double maxValue = -1;
    public double baseValue = -1;
    public double step = -1;
    public double threshold = -1;
    public String key = null;
    public double exponent = -1;
    public int minimum = -1;
    public int maximum = -1;
    public int fallback = -1;
    public double lowerBound = -1;
    public double upperBound = -1;
    public boolean enabled = false;
    public float scale = -1;
    public int mode = -1;
    public String type = "piecewise";
    public double offsetX = 0, offsetY = 0, pivotX = 0, pivotY = 0;
}
