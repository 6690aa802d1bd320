/*
 * Shows health metrics as a plain text list: setMetrics refills the string list from a
 * HealthMetrics and asks the RecyclerView to rebind. Each row binds one string into the platform's
 * one-line list item.
 */
package insights;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import metrics.HealthMetrics;

/**
 * The zone analysis insights list: the resting HR text, the max HR text and the advice, one row
 * each. Empty until setMetrics is called.
 */
public final class InsightsAdapter extends RecyclerView.Adapter<InsightsAdapter.Holder> {
    public final ArrayList<String> items = new ArrayList<>();

    public void setMetrics(HealthMetrics metrics) {
        items.clear();
        // A null metrics object leaves the list empty, so passing null also clears the insights.
        if (metrics != null) {
            items.add(metrics.restingHrText);
            items.add(metrics.maxHrText);
            items.add(metrics.advice);
        }
        // A full refresh covers both a change in row count (zero or three) and changed texts.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.text.setText(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static final class Holder extends RecyclerView.ViewHolder {
        public final TextView text;

        public Holder(View itemView) {
            super(itemView);
            // text1 is the single TextView inside simple_list_item_1, the layout inflated in
            // onCreateViewHolder.
            this.text = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }
}
