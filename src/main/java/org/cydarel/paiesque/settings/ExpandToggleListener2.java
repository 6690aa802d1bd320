/*
 * Shows or hides a collapsible layout on each click and sets an arrow TextView to match. Mode 0
 * shows ▼ when open and ▶ when closed; any other mode shows ▲ when open and ▼ when closed.
 */
package org.cydarel.paiesque.settings;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ExpandToggleListener2 implements View.OnClickListener {
    public final TextView arrow;
    public final LinearLayout layout;

    /**
     * Only 0 differs; case 1 and the default branch behave identically.
     */
    public final int mode;
    public ExpandToggleListener2(LinearLayout contentLayout, TextView arrowText, int mode) {
        this.mode = mode;
        this.layout = contentLayout;
        this.arrow = arrowText;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {

        switch (mode) {

            case (0):
                int defaultMode = GlobalSettingsActivity.DEFAULT_MODE;
                // Visibility is read from the view itself, not a stored flag, so the toggle stays
                // right even if other code shows or hides the layout.
                if (this.layout.getVisibility() == View.GONE) {
                    this.layout.setVisibility(View.VISIBLE);
                    this.arrow.setText("▼");
                } else {
                    this.layout.setVisibility(View.GONE);
                    this.arrow.setText("▶");
                }
                return;
            case (1):
                int zero = ITrimpSettingsActivity.ZERO;

                if (this.layout.getVisibility() == View.GONE) {
                    this.layout.setVisibility(View.VISIBLE);
                    this.arrow.setText("▲");
                } else {
                    this.layout.setVisibility(View.GONE);
                    this.arrow.setText("▼");
                }
                return;
            default:

                int zeroValue = LTTrimpSettingsActivity.ZERO_VALUE;

            if (this.layout.getVisibility() == View.GONE) {
                this.layout.setVisibility(View.VISIBLE);
                this.arrow.setText("▲");
            } else {
                this.layout.setVisibility(View.GONE);
                this.arrow.setText("▼");
            }
                return;
        }

    }





}
