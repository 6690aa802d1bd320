package app.trends;

/**
 * A unit of work run over a half-open range of integer date keys.
 */
public interface DateRangeTask {
    /**
     * Process a range of days.
     * @param startDate first date key, inclusive
     * @param endDateExclusive exclusive end date
     */
    void execute(int startDate, int endDateExclusive);
}
