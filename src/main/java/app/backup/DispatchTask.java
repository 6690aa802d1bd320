/*
 * Runs one of four actions chosen by `kind` against a stored target, using the int position as its
 * argument. Kind 0 passes position to the delegate listener of a SettingsManager when one is set,
 * and kind 1 scrolls a ScrollHost's scroller to position. Kind 2 calls one of two methods on every
 * callback in a copied list, with position picking which. Any other kind smooth-scrolls a
 * RecyclerView held by a picker.
 */
package app.backup;

import android.util.Log;
import androidx.recyclerview.widget.RecyclerView;
import app.profile.SettingsManager;
import app.tasks.Listener;
import java.util.ArrayList;
import java.util.List;
import layout.ListLayout;
import scroll.ScrollHost;
import util.Preconditions;

public final class DispatchTask implements Runnable {

    /**
     * The public three-argument constructor accepts any value; anything other than 0, 1 or 2 takes
     * the default branch, which casts target to the picker type.
     */
    public final int kind;

    public final Object target;

    public int position;

    public DispatchTask(int position, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.position = position;
    }

    /**
     * Copies the callbacks so later changes to the caller's list do not affect run. A position of
     * 1 selects b() in run, and any other value selects a().
     */
    public DispatchTask(List callbacks, int position, Throwable throwable) {
        kind = 2;
        Preconditions.checkNotNull(callbacks, "initCallbacks cannot be null");
        this.target = new ArrayList(callbacks);
        this.position = position;
    }

    /**
     * position starts at -1; the field is public and mutable, so it can be set before run
     * executes.
     */
    public DispatchTask(ScrollHost scrollHost) {
        kind = 1;
        this.target = scrollHost;
        this.position = -1;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SettingsManager settingsManager = (SettingsManager) target;
                Listener listener = settingsManager.delegate;

                if (listener != null) {
                    listener.onEvent(position);
                }
                return;
            case 1:
                ((ScrollHost) target).scroller.scrollTo(position, 4);
                return;
            case 2:
                ArrayList arraylist = (ArrayList) target;
                int size = arraylist.size();
                if (position != 1) {
                    for (int j = 0; j < size; j++) {
                        ((androidx.emoji2.text.g) arraylist.get(j)).a();
                    }
                } else {
                    for (int k = 0; k < size; k++) {
                        ((androidx.emoji2.text.g) arraylist.get(k)).b();
                    }
                }
                return;
            default:
                com.google.android.material.datepicker.k_2 picker = (com.google.android.material.datepicker.k_2) target;
                RecyclerView recyclerview = picker.b0;

                if (!recyclerview.x) {
                    ListLayout layoutManager = recyclerview.o;

                    // Without a layout manager there is nothing to scroll with, so it logs an
                    // error and does nothing.
                    if (layoutManager == null) {
                        Log.e(
                                "RecyclerView",
                                "Cannot smooth scroll without a LayoutManager set. Call setLayoutManager with a non-null argument.");
                    } else {
                        layoutManager.smoothScrollTo(recyclerview, position);
                    }
                }
        }
    }
}
