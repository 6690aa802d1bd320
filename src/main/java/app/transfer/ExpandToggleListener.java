/*
 * Toggles an expandable section: each click flips a flag shared through a one-element boolean
 * array, then shows or hides the content layout and swaps the arrow label to match. Every action
 * value runs the same steps.
 */
package app.transfer;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.cydarel.paiesque.MainActivity;

public final class ExpandToggleListener implements View.OnClickListener {
    public final int action;
    /**
     * One-element array held by reference, so whoever created this listener, and any other holder
     * of the array, sees each flip.
     */
    public final boolean[] expanded;
    public final LinearLayout content;
    public final TextView label;

    public ExpandToggleListener(boolean[] zArr, LinearLayout linearLayout, TextView textView, int i) {
        this.action = i;
        this.expanded = zArr;
        this.content = linearLayout;
        this.label = textView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        boolean[] zArr = this.expanded;
        View view = this.content;
        TextView textView = this.label;
        switch (this.action) {
            case 0:
                int i = MainActivity.DEFAULT_INDEX;
                // The flag is flipped first, then visibility and arrow are driven from the new
                // value: true gives visibility 0 (View.VISIBLE) and "▼", false gives 8 (View.GONE)
                // and "▶".
                zArr[0] = !zArr[0];
                view.setVisibility(zArr[0] ? 0 : 8);
                textView.setText(zArr[0] ? "▼" : "▶");
                break;
            default:
                int i2 = MainActivity.DEFAULT_INDEX;
                zArr[0] = !zArr[0];
                view.setVisibility(zArr[0] ? 0 : 8);
                textView.setText(zArr[0] ? "▼" : "▶");
                break;
        }
    }
}
