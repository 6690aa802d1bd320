package app.chart2;

import java.time.LocalDate;

/**
 * One day's training score from daily_training_metrics: the total, its low/moderate/high zone
 * parts (green, yellow, red) and the seconds spent in each zone.
 */
public final class DailyScore {
    public final LocalDate date;
    public final double total;
    public final double greenLoad;
    public final double yellowLoad;
    public final double redLoad;
    public final double greenSeconds;
    public final double yellowSeconds;
    public final double redSeconds;

    public DailyScore(LocalDate date, double total, double greenLoad, double yellowLoad, double redLoad,
                      double greenSeconds, double yellowSeconds, double redSeconds) {
        this.date = date;
        this.total = total;
        this.greenLoad = greenLoad;
        this.yellowLoad = yellowLoad;
        this.redLoad = redLoad;
        this.greenSeconds = greenSeconds;
        this.yellowSeconds = yellowSeconds;
        this.redSeconds = redSeconds;
    }
}
