/*
 * Builds one help Section on demand, chosen by kind: 0 returns the text comparing the four load
 * methods for one day, and any other value returns the 7-day PAI-like section with its three rows.
 * Each get call creates a new Section.
 */
package app.chart;

import app.explain.InfoRow;
import app.explain.Section;

import java.util.ArrayList;
import java.util.function.Supplier;

/**
 * Supplies the help sections for the method comparison and the 7-day PAI-like.
 */
public final class HelpContentSupplier implements Supplier<Object> {

    /**
     * Only 0 has its own case; every other value yields the PAI-like section.
     */
    public final int kind;

    public HelpContentSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public Object get() {
        switch (kind) {
            case 0:
                // Passes null where the PAI-like section passes its row list, so this section has
                // no rows; the last argument is the key "method-comparison".
                return new Section("This day in all four methods",
                        "The app always calculates the load of a day with all four of its methods; the chart shows the one chosen above it. TRIMP (training impulse) multiplies each minute by a weight that rises with its intensity; the methods use different weights, so each has its own scale. PAI-like counts in PAI.",
                        null,
                        "The same heart-rate minutes give different numbers in different models. Seeing them side by side shows what the choice of method changes; compare a method with itself over several days, not the methods with each other. Each method and its source are explained in Help.",
                        "method-comparison");
            default:
                // Three rows, each with a label and two texts, in the order weekly value, line at
                // 100 and daily limit.
                ArrayList<InfoRow> paiRows = new ArrayList<>();
                paiRows.add(new InfoRow("Weekly value",
                        "Sum of the daily PAI-like of the last 7 days S, bent as S / (1 + S/534) [App-defined]",
                        "Weekly PAI of the official, proprietary method (Nes et al. 2017)"));
                paiRows.add(new InfoRow("Line at 100",
                        "100 per week",
                        "100 or more per week went with lower cardiovascular and all-cause mortality in 39,298 adults followed for 26 years; no further reduction above 100 (Nes et al. 2017)"));
                paiRows.add(new InfoRow("Daily limit",
                        "At most 75 per day",
                        "At most 75 per day, as stated by the PAI developers (NTNU CERG)"));
                // Built like the first section, with the row list in third place and the key
                // "pai-like" last.
                return new Section("PAI-like, 7 days",
                        "Your PAI-like of the last 7 days, the bar filled up to 100 and the line at 100. PAI-like is an open approximation; it is not the official PAI.",
                        paiRows,
                        "The 100 comes from a health study, not from a training goal: it is the weekly amount above which the HUNT data showed no further reduction in mortality. [Proprietary-inspired]",
                        "pai-like");
        }
    }

}
