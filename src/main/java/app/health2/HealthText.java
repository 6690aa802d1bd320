package app.health2;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Text helpers for the health summary: phrase choices, number formatting and wording
 * composition from already-gathered figures.
 */
public abstract class HealthText {

    public static final DateTimeFormatter DAY_FORMAT =
            DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH);
    public static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
    public static final String[] LEVEL_LABELS = {"low", "moderate", "high"};

    /** Whether a metric's most recent value is close enough to the snapshot's newest day to cite. */
    public static boolean isRecent(LocalDate latestDate, DayReadingSink data) {
        // A null date is never recent. Otherwise the date may be at most two days before
        // today. With today on the 10th, the 8th qualifies and the 7th does not.
        return latestDate != null && !latestDate.isBefore(data.today.minusDays(2));
    }

    /** Stitches non-null paragraphs together with a blank line between them. */
    public static String joinParagraphs(String... parts) {
        StringBuilder merged = new StringBuilder();
        for (String part : parts) {
            // Null parts are skipped without a gap. An empty string after earlier text still adds
            // a separator.
            if (part == null) continue;
            if (merged.length() > 0) merged.append("\n\n");
            merged.append(part);
        }
        return merged.toString();
    }

    /** Describes the training load against usual; a ratio of at least 1.3 counts as fitting the training. */
    public static String describeLoad(Double load) {
        // Returning empty text instead of null lets callers append the result directly.
        if (load == null) return "";
        // load is a ratio to usual. 1.25 gives 25 and reads "load 25 % above usual". 0.996 gives
        // -0.4, which rounds to 0 and reads "load as usual".
        double loadDelta = (load - 1) * 100;
        String relation =
                Math.round(loadDelta) == 0
                        ? "load as usual"
                        : String.format(
                                Locale.US,
                                "load %.0f %% %s usual",
                                Math.abs(loadDelta),
                                loadDelta > 0 ? "above" : "below");
        // The threshold is inclusive, so exactly 1.3 counts as fitting the training.
        return (load >= 1.3
                        ? "; fits your training ("
                        : "; not clearly linked to your training (")
                + relation
                + ")";
    }

    /** Describes which of resting heart rate and HRV lie outside their usual band. */
    public static String describeDeviation(DayReadingSink data, RangeStatus rhr, RangeStatus hrv) {
        // IN and UNKNOWN both count as not off. The final branch assumes HRV is off, and it is
        // also reached when neither metric is off.
        boolean rhrOff = rhr == RangeStatus.HIGH || rhr == RangeStatus.LOW;
        boolean hrvOff = hrv == RangeStatus.HIGH || hrv == RangeStatus.LOW;
        String since = " over " + data.recoveryAcuteDays + " days";
        if (rhrOff && hrvOff) {
            return String.format(
                    Locale.US,
                    "Resting heart rate %.0f bpm and HRV %.0f ms%s, outside your usual %.0f–%.0f bpm and %.0f–%.0f ms",
                    data.rhrRecent,
                    data.hrvRecent,
                    since,
                    data.rhrRangeLow,
                    data.rhrRangeHigh,
                    data.hrvRangeLow,
                    data.hrvRangeHigh);
        }
        if (rhrOff) {
            return String.format(
                    Locale.US,
                    "Resting heart rate %.0f bpm%s, %s your usual %.0f–%.0f bpm",
                    data.rhrRecent,
                    since,
                    rhr == RangeStatus.HIGH ? "above" : "below",
                    data.rhrRangeLow,
                    data.rhrRangeHigh);
        }
        return String.format(
                Locale.US,
                "HRV %.0f ms%s, %s your usual %.0f–%.0f ms",
                data.hrvRecent,
                since,
                hrv == RangeStatus.HIGH ? "above" : "below",
                data.hrvRangeLow,
                data.hrvRangeHigh);
    }

    /** Short label for the direction in which RHR and HRV moved. */
    public static String describeTrend(RangeStatus rhr, RangeStatus hrv) {
        // Order sets priority: high RHR or low HRV is reported before any opposite movement. Every
        // other input, including IN or UNKNOWN for both, ends at "HRV higher".
        if (rhr == RangeStatus.HIGH && hrv == RangeStatus.LOW) return "RHR higher, HRV lower";
        if (rhr == RangeStatus.HIGH) return "RHR higher";
        if (hrv == RangeStatus.LOW) return "HRV lower";
        if (rhr == RangeStatus.LOW && hrv == RangeStatus.HIGH) return "RHR lower, HRV higher";
        if (rhr == RangeStatus.LOW) return "RHR lower";
        return "HRV higher";
    }

    /** Classifies a value against a band, or UNKNOWN when the value or a bound is missing. */
    public static RangeStatus classify(Double value, Double low, Double high) {
        if (value == null || low == null || high == null) return RangeStatus.UNKNOWN;
        // Bounds are inclusive, so a value equal to low or high is IN.
        if (value > high) return RangeStatus.HIGH;
        if (value < low) return RangeStatus.LOW;
        return RangeStatus.IN;
    }
}
