package app.task;

import app.trends.DateRangeTask;

/**
 * Runnable for one date chunk: kind 2 hands the chunk (yyyymmdd start, end or 0 for "to today")
 * to the date-range task.
 */
public final class ScanTask2 implements Runnable {
    public final Object task;
    public final int startDate;
    public final int endDate;
    public final int kind;

    public ScanTask2(Object task, int startDate, int endDate, int kind) {
        this.task = task;
        this.startDate = startDate;
        this.endDate = endDate;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            default:
                ((DateRangeTask) task).execute(startDate, endDate);
                break;
        }
    }
}
