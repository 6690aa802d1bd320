package app.analysis;

/**
 * One pixel column of a binned chart series: the lowest and highest value among its samples, the
 * zone colour of each, and whether every sample in the column had the same colour.
 */
public final class ChartColumn {
    public final float min;
    public final float max;
    public final int minColor;
    public final int maxColor;
    public final boolean uniformColor;

    public ChartColumn(float min, float max, int minColor, int maxColor, boolean uniformColor) {
        this.min = min;
        this.max = max;
        this.minColor = minColor;
        this.maxColor = maxColor;
        this.uniformColor = uniformColor;
    }
}
