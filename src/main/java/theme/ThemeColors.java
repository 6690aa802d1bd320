package theme;

import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;

/** Zone-distribution helpers of the training-metrics calculation (CodecHub.computeTrainingMetrics). */
public final class ThemeColors {
    private ThemeColors() {
    }

    /** The three zone values as percent of their sum; 1800, 900 and 300 s give {60, 30, 10}. */
    public static double[] normalize(double low, double mod, double high) {
        double total = low + mod + high;
        return new double[]{low * 100.0 / total, mod * 100.0 / total, high * 100.0 / total};
    }

    /**
     * One EWMA step of the daily zone scores: previous + alpha * (today - previous). A day without
     * an entry counts as zero; with no previous value the day's own values start the series, and
     * without either the result is null.
     */
    public static double[] smooth(TreeMap methodData, LocalDate date, double alpha, double[] previous) {
        double[] today = (double[]) methodData.get(date);
        if (today != null && today.length != 3) {
            today = null;
        }
        if (previous == null) {
            return today == null ? null : today.clone();
        }
        double[] current = today != null ? today : new double[3];
        double[] result = new double[3];
        for (int i = 0; i < 3; i++) {
            result[i] = previous[i] + alpha * (current[i] - previous[i]);
        }
        return result;
    }

    /** Mean of each zone value over the days in (date - days, date] that have an entry; null without any. */
    public static double[] weeklyAverage(TreeMap map, LocalDate date, int days) {
        double[] sums = new double[3];
        int count = 0;
        Map<LocalDate, double[]> window = map.subMap(date.minusDays(days - 1), true, date, true);
        for (double[] values : window.values()) {
            if (values != null && values.length == 3) {
                sums[0] += values[0];
                sums[1] += values[1];
                sums[2] += values[2];
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        return new double[]{sums[0] / count, sums[1] / count, sums[2] / count};
    }

    /**
     * A new random identity phrase: four groups of five letters and digits joined by "-", 23
     * characters, above the 16 the phrase must have when saved.
     */
    public static String generatePhrase() {
        String alphabet = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder phrase = new StringBuilder(23);
        for (int i = 0; i < 20; i++) {
            if (i > 0 && i % 5 == 0) phrase.append('-');
            phrase.append(alphabet.charAt(app.crypto.CryptoUtils.random.nextInt(alphabet.length())));
        }
        return phrase.toString();
    }
}
