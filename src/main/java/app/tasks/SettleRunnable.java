/*
 * Runs one of two deferred calls chosen by kind. Code 0 reports a typeface failure with state to a
 * Listener, and any other code hands state and the referenced view to a SideSheetBehavior.
 */
package app.tasks;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class SettleRunnable implements Runnable {

    public final int kind;
    public final Object receiver;
    public final int state;

    /**
     * Arguments arrive as (state, kind, receiver), an order that differs from the fields.
     */
    public SettleRunnable(int counter, int phase, Object engine) {
        kind = phase;
        receiver = engine;
        state = counter;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((Listener) receiver).onTypefaceFailed(state);
                return;
            default:
                {
                    SideSheetBehavior sideSheetBehavior = ((SideSheetBehavior) receiver);
                    View viewFromRef = (View) sideSheetBehavior.p.get();
                    // If the reference no longer yields a view, nothing happens.
                    if (viewFromRef != null) {
                        sideSheetBehavior.t(viewFromRef, state, false);
                        return;
                    }
                    return;
                }
        }
    }
}
