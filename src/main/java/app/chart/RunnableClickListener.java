/*
 * Runs the stored Runnable on each click; both branches of the switch do the same, so kind has no
 * effect on the outcome.
 */
package app.chart;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {

    public final int kind;
    public final Runnable action;

    public RunnableClickListener(Runnable runnable, int kind) {
        this.kind = kind;
        this.action = runnable;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.action.run();
                return;
            default:
                this.action.run();
                return;
        }
    }
}
