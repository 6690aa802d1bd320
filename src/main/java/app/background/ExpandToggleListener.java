/*
 * Toggles a collapsible section: each click flips a one-element boolean array, shows or hides the
 * container and sets the arrow indicator. Both modes behave the same. The array is held by
 * reference, so the code that created it reads the current state.
 */
package app.background;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.cydarel.paiesque.MainActivity;

public final class ExpandToggleListener implements View.OnClickListener {
    public final int mode;
    public final boolean[] expanded;
    public final LinearLayout container;
    public final TextView indicator;

    public ExpandToggleListener(boolean[] expanded, LinearLayout linearLayout, TextView textView, int mode) {
        this.mode = mode;
        this.expanded = expanded;
        this.container = linearLayout;
        this.indicator = textView;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                int[] menuItemIds = MainActivity.menuItemIds;
                boolean[] state = this.expanded;
                // true shows the container (0, View.VISIBLE) with ▼; false hides it (8, View.GONE)
                // with ▶.
                state[0] = !state[0];
                this.container.setVisibility(state[0] ? 0 : 8);
                this.indicator.setText(this.expanded[0] ? "▼" : "▶");
                break;
            }
            default: {
                int[] menuItemIds = MainActivity.menuItemIds;
                boolean[] state = this.expanded;
                state[0] = !state[0];
                this.container.setVisibility(state[0] ? 0 : 8);
                this.indicator.setText(this.expanded[0] ? "▼" : "▶");
                break;
            }
        }
    }
}
