package util;

import java.time.LocalDate;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Helpers for the intensity-window snapshots (SettingsStore.forDate) and text. */
public final class MiscUtils {
    private MiscUtils() {
    }

    /**
     * Sums the low, moderate and high zone values of the days in (date - days, date]. Null when
     * days is not positive or no day in the window has a three-value entry.
     */
    public static double[] valuesForDate(TreeMap map, LocalDate date, int days) {
        if (days <= 0 || map == null) {
            return null;
        }
        double[] sums = new double[3];
        boolean found = false;
        Map<LocalDate, double[]> window = map.subMap(date.minusDays(days - 1), true, date, true);
        for (double[] values : window.values()) {
            if (values != null && values.length == 3) {
                sums[0] += values[0];
                sums[1] += values[1];
                sums[2] += values[2];
                found = true;
            }
        }
        return found ? sums : null;
    }

    /** The three values as percent of their sum; 60, 30 and 10 give {60, 30, 10}. */
    public static double[] combine(double first, double second, double third) {
        double total = first + second + third;
        return new double[]{first * 100.0 / total, second * 100.0 / total, third * 100.0 / total};
    }

    /** The window total of the three zone values. */
    public static Double describe(double[] values) {
        return values[0] + values[1] + values[2];
    }

    public static String toLowerCase(String text) {
        return text == null ? null : text.toLowerCase(Locale.US);
    }
}
