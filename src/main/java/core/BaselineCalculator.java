package core;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * The smallest-worthwhile-change band of a daily recovery value, as the Trends legend describes it
 * (HrvTextFactory.appendSwcBand): the values of the baseline window ending on the day, in ln; SWC
 * = 0.5 x their SD (close to the CV); band = mean +/- SWC converted back, as {low, high}. A day
 * gets a band only with at least ceil(days x 3 / 7) valid values in its window.
 */
public final class BaselineCalculator {
    private BaselineCalculator() {
    }

    public static HashMap<LocalDate, double[]> computeSwcBands(TreeMap<LocalDate, Double> values, int windowDays) {
        HashMap<LocalDate, double[]> bands = new HashMap<>();
        int minValid = (int) Math.ceil(windowDays * 3 / 7.0);
        for (LocalDate date : values.keySet()) {
            double sum = 0.0;
            double sumSq = 0.0;
            int n = 0;
            for (Double v : values.subMap(date.minusDays(windowDays - 1L), true, date, true).values()) {
                if (v == null || v <= 0.0) continue;
                double ln = Math.log(v);
                sum += ln;
                sumSq += ln * ln;
                n++;
            }
            if (n < Math.max(2, minValid)) continue;
            double mean = sum / n;
            double sd = Math.sqrt(Math.max(0.0, (sumSq - n * mean * mean) / (n - 1)));
            double swc = 0.5 * sd;
            bands.put(date, new double[]{Math.exp(mean - swc), Math.exp(mean + swc)});
        }
        return bands;
    }
}
