/*
 * Moves a DayDetailView by one day through shiftDay, with the direction fixed by kind at
 * construction, so one instance serves as either a back or a forward action.
 */
package app.chart;

public final class SteppingRunnable implements Runnable {

    public final int kind;
    public final DayDetailView target;

    public SteppingRunnable(DayDetailView target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Kind 0 calls shiftDay(-1), and every other value, not just 1, calls shiftDay(1).
        switch (this.kind) {
            case 0:
                this.target.shiftDay(-1);
                return;
            default:
                this.target.shiftDay(1);
                return;
        }
    }
}
