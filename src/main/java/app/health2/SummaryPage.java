package app.health2;

import java.util.List;

/**
 * The health summary built by ChartTask: a headline (only its value is shown), the rows in order
 * (today, recovery, load or PAI, intensity) and a footer line.
 */
public final class SummaryPage {
    public final DetailRow headline;
    public final List<DetailRow> rows;
    public final String footer;

    public SummaryPage(DetailRow headline, List<DetailRow> rows, String footer) {
        this.headline = headline;
        this.rows = rows;
        this.footer = footer;
    }
}
