/*
 * Lists DeviceInfo2 items in a spinner: ArrayAdapter inflates or reuses both the closed view and
 * the drop-down rows, and named then replaces their default toString text with each item's display
 * name.
 */
package app.analysis;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.device.DeviceInfo2;

import java.util.List;

/** The analysis screen's device spinner: each row shows the device's display name. */
public final class DeviceSpinnerAdapter extends ArrayAdapter<DeviceInfo2> {
    public DeviceSpinnerAdapter(Context context, int resource, List<DeviceInfo2> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return named(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return named(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * The cast holds because an ArrayAdapter given only a layout resource already requires that
     * layout to be a TextView.
     */
    private View named(View row, int position) {
        ((TextView) row).setText(getItem(position).getDisplayName());
        return row;
    }
}
