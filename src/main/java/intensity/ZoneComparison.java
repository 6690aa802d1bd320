/*
 * Compares two three-zone splits zone by zone: similarity is the smaller-to-larger ratio ×100
 * after flooring both values at 1, e.g. 30 versus 60 gives 50, and the trend is +1, -1 or 0 when
 * the change is under 0.5. Returns null for null or non-three-element input or a non-positive
 * current total; an all-zero previous split is allowed.
 */
package intensity;

public final class ZoneComparison {
    public final double[] zoneSimilarity;
    public final int[] zoneTrends;
    public final double averageSimilarity;
    public ZoneComparison(double[] sim, int[] trends, double avg) {
        zoneSimilarity = sim;
        zoneTrends = trends;
        averageSimilarity = avg;
    }

    public static ZoneComparison compare(double[] current, double[] previous) {
        if (current == null || previous == null || current.length != 3 || previous.length != 3)
            return null;
        if (current[0] + current[1] + current[2] <= 0)
            return null;

        double[] sim = new double[3];
        int[] trends = new int[3];
        double sum = 0;
        for (int i = 0; i < 3; i++) {
            double c = Math.max(current[i], 1.0);
            double p = Math.max(previous[i], 1.0);
            double ratio = Math.min(c / p, p / c);
            sim[i] = ratio * 100.0;
            sum += sim[i];

            double diff = current[i] - previous[i];
            trends[i] = Math.abs(diff) < 0.5 ? 0 : (diff > 0 ? 1 : -1);
        }
        double avg = sum / 3.0;
        return new ZoneComparison(sim, trends, avg);
    }
}
