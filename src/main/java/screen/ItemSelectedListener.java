package screen;

import android.view.View;
import android.widget.AdapterView;

import org.cydarel.paiesque.SettingsActivity;

/**
 * Gender spinner of the heart-rate zone settings (kind 1): a new choice recomputes the formula
 * max HR.
 */
public final class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final SettingsActivity activity;

    public ItemSelectedListener(int kind, SettingsActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.updateManualMaxHr();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // The spinner always keeps a selection; with none, the max HR stays as it is.
    }
}
