package app.chart;

public final class SteppingRunnable implements Runnable {

    public final int kind;
    public final Stepper target;

    public SteppingRunnable(Stepper target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Kind 0 calls step(-1), and every other value, not just 1, calls step(1).
        switch (this.kind) {
            case 0:
                this.target.step(-1);
                return;
            default:
                this.target.step(1);
                return;
        }
    }
}
