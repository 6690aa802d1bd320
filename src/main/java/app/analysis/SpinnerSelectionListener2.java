/*
 * Writes the chosen spinner option into slot 0 of the selection array it was given, then runs the
 * callback; clearing the selection does nothing.
 */
package app.analysis;

import android.view.View;
import android.widget.AdapterView;

import app.device.ActionTask;

import java.util.ArrayList;

public final class SpinnerSelectionListener2 implements AdapterView.OnItemSelectedListener {
    public final String[] selection;
    public final ArrayList options;
    public final ActionTask callback;

    public SpinnerSelectionListener2(String[] selection, ArrayList options, ActionTask callback) {
        this.selection = selection;
        this.options = options;
        this.callback = callback;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // The position indexes the options list directly, so that list must be in the adapter's
        // order.
        String option = (String)this.options.get(position);
        this.selection[0] = option;
        this.callback.run();
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
