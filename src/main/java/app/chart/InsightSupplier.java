/*
 * Builds one explanatory item per call to get(), chosen by the kind fixed at construction. Kinds 0
 * to 2 cast source to HealthSummary and assemble a Section from fixed English text with a few of
 * its fields spliced in. Kind 3 hands four HealthSummary fields to
 * Explanations.intensityDistribution. Any other kind casts source to MainActivity and returns its
 * currentDataset. The class implements the raw Supplier, so get() returns Object and the caller
 * must cast the result to what that kind yields.
 */
package app.chart;

import java.util.ArrayList;
import java.util.function.Supplier;

import app.explain.Explanations;
import app.explain.InfoRow;
import app.explain.Section;

import org.cydarel.paiesque.MainActivity;

/**
 * Builds the info sections of the chart sheets; {@code kind} selects which one.
 */
public final class InsightSupplier implements Supplier {

    /**
     * Final and read on every get(); it decides both the cast applied to source and what comes
     * back.
     */
    public final int kind;
    public final Object source;


    /**
     * Pairs kind with source without checking them; a mismatch such as kind 0 with a MainActivity
     * only shows up as a ClassCastException when get() runs.
     */
    public InsightSupplier(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            // Example: restingDays 7 and nightCount 28 give "shaded, 28 nights" and "the last 7
            // days"; a null sleepWindow is concatenated as the text null.
            case 0: {
                HealthSummary summary = (HealthSummary) this.source;
                int days = summary.restingDays;
                int nights = summary.nightCount;
                String window = summary.sleepWindow;
                // The same days and nights also go to Explanations.hrvDefinitions, so the rows and
                // the body text describe the same windows.
                return new Section("Night: resting HR and HRV",
                        "Each bar shows your normal range (shaded, " + nights
                                + " nights). The filled marker is the plain average of your nights of "
                                + "the last " + days + " days, the open marker this single night. "
                                + "Resting HR: the lowest steady heart rate in your sleep "
                                + "window (" + window
                                + "). HRV: RMSSD (root mean square of successive differences "
                                + "between heartbeats) in ms.",
                        Explanations.hrvDefinitions(days, nights, true),
                        "Single nights vary by about 10 % (resting HR) and 12 % (ln RMSSD) from "
                                + "day to day, and changes showed only in averages of several days "
                                + "(Buchheit 2014). So the studies compare an average of 3 to 7 "
                                + "nights with a personal normal range of about 4 weeks, and so does "
                                + "the app. A value outside the range means a change larger than your "
                                + "usual variation, not a diagnosis. [Peer-reviewed]",
                        "recovery-averages");
            }
            // With acuteDays 7 and chronicDays 28, the body reads "over the last 7 days (acute)"
            // and "over the last 28 days (chronic".
            case 1: {
                HealthSummary summary = (HealthSummary) this.source;
                int acuteDays = summary.acuteDays;
                int chronicDays = summary.chronicDays;
                boolean ewmaWeighted = summary.ewmaWeighted;
                return new Section("Training load",
                        "Upper bar: your load per day over the last " + acuteDays
                                + " days (acute), lower bar: over the last " + chronicDays
                                + " days (chronic, your usual load). Their ratio is the ACWR "
                                + "(acute:chronic workload ratio). Load is the TRIMP "
                                + "(training impulse) of the method chosen above the chart.",
                        Explanations.windowDefinitions(acuteDays, chronicDays, ewmaWeighted),
                        "The ACWR shows how your recent load compares with the load you are used "
                                + "to. The exponential weighting comes from load monitoring, where it "
                                + "was a more sensitive indicator than plain averages (Murray et al. "
                                + "2017) [Peer-reviewed]; the windows are your settings.",
                        "ewma-acwr");
            }
            case 2: {
                HealthSummary summary = (HealthSummary) this.source;
                String dayLabel = summary.dayLabel;
                String sleepWindow = summary.sleepWindow;
                int minutesWithData = summary.minutesWithData;
                // Built here rather than by Explanations: two rows, of which only the first
                // varies, by embedding sleepWindow.
                ArrayList<InfoRow> extra = new ArrayList<>();
                extra.add(new InfoRow("Night window",
                        "Your sleep window " + sleepWindow
                                + "; resting HR and HRV of the night come from it",
                        "Nightly values over 4 h, starting 30 min after sleep onset (Nuuttila "
                                + "et al. 2022)"));
                extra.add(new InfoRow("Zones",
                        "Low below VT1, moderate between VT1 and VT2, high above VT2",
                        "Three zones bounded by the two thresholds (Seiler & Tønnessen 2009)"));
                // dayLabel and minutesWithData are only spliced into the text here; the colouring,
                // shading and gap rules the text describes are not applied in this class.
                return new Section("Heart rate of the day",
                        "Every stored heart-rate sample of this day from " + dayLabel + " ("
                                + minutesWithData + " minutes with data). Green, yellow and red: "
                                + "your low, moderate and high zone, with the same boundaries as the "
                                + "minutes of the day; below the activity threshold of the chosen "
                                + "method (no load counted) the curve keeps the plain heart-rate "
                                + "colour. Shaded: your sleep window, where the resting HR and HRV "
                                + "of this day come from. Samples more than 90 seconds apart are not "
                                + "joined, so gaps show where there is no data. Pinch to zoom, two "
                                + "fingers to move, one finger for the value at a time.",
                        extra,
                        "The day's numbers are made from these samples. Seeing them shows when "
                                + "the hard minutes happened and whether a low load means rest or "
                                + "missing data.",
                        "day-sheet");
            }
            // No Section is built here; the result is whatever intensityDistribution returns for
            // the minute range and the two display flags.
            case 3: {
                HealthSummary summary = (HealthSummary) this.source;
                return Explanations.intensityDistribution(summary.minMinute, summary.maxMinute,
                        summary.showBands, summary.showLabels);
            }
            // Reached by every kind other than 0 to 3, including negative ones. The source must
            // then be a MainActivity, and the returned dataset is whatever it holds when get()
            // runs.
            default:
                return ((MainActivity) this.source).currentDataset;
        }
    }
}
