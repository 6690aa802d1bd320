package trend;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The acute (short-window) mean of a daily recovery value for every day that has one: the mean of
 * the values of the window days ending on that day. HRV is averaged on the ln scale and converted
 * back, like its SWC band; resting HR as it is.
 */
public final class AcuteMeanCalculator {
    private AcuteMeanCalculator() {
    }

    public static HashMap<LocalDate, Double> computeAcuteMeans(TreeMap<LocalDate, Double> values, int windowDays, boolean logScale) {
        HashMap<LocalDate, Double> means = new HashMap<>();
        for (LocalDate date : values.keySet()) {
            double sum = 0.0;
            int count = 0;
            for (Map.Entry<LocalDate, Double> e : values.subMap(date.minusDays(windowDays - 1L), true, date, true).entrySet()) {
                Double v = e.getValue();
                if (v == null || v <= 0.0) continue;
                sum += logScale ? Math.log(v) : v;
                count++;
            }
            if (count > 0) {
                double mean = sum / count;
                means.put(date, logScale ? Math.exp(mean) : mean);
            }
        }
        return means;
    }

    /** The whole-number daily values (daily_rhr) as doubles, for the calculations here. */
    public static TreeMap<LocalDate, Double> toDoubles(TreeMap<LocalDate, Integer> values) {
        TreeMap<LocalDate, Double> result = new TreeMap<>();
        for (Map.Entry<LocalDate, Integer> e : values.entrySet()) {
            result.put(e.getKey(), e.getValue() == null ? null : e.getValue().doubleValue());
        }
        return result;
    }
}
