/*
 * A LinearLayout that inflates trimp_summary_card into itself and keeps final references to its
 * ten text views, so callers write values to them directly. resetToPlaceholders puts "--" into
 * every view.
 */
package org.cydarel.paiesque.analysis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.cydarel.paiesque.R;

public class TrimpSummaryCard extends LinearLayout {
    public final TextView totalTrimpText;
    public final TextView durationText;
    public final TextView lowZoneText;
    public final TextView modZoneText;
    public final TextView highZoneText;
    public final TextView avgHeartRateText;
    public final TextView maxHeartRateText;
    public final TextView distanceText;
    public final TextView avgSpeedText;
    public final TextView ascentText;

    /**
     * This two-argument constructor is the one used when the view is inflated from XML.
     * attachToRoot true makes the inflated children this view's own, so the findViewById calls
     * below can find them.
     */
    public TrimpSummaryCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.trimp_summary_card, this, true);
        totalTrimpText = findViewById(R.id.trimp_total);
        durationText = findViewById(R.id.duration);
        lowZoneText = findViewById(R.id.low_zone);
        modZoneText = findViewById(R.id.mod_zone);
        highZoneText = findViewById(R.id.high_zone);
        avgHeartRateText = findViewById(R.id.extra_avg_hr);
        maxHeartRateText = findViewById(R.id.extra_max_hr);
        distanceText = findViewById(R.id.extra_distance);
        avgSpeedText = findViewById(R.id.extra_avg_speed);
        ascentText = findViewById(R.id.extra_ascent);
    }

    /**
     * Each label keeps its prefix, so "Avg HR: --" fills the same slot a real value would.
     */
    public final void resetToPlaceholders() {
        totalTrimpText.setText("TRIMP: --");
        durationText.setText("--");
        lowZoneText.setText("Low: --");
        modZoneText.setText("Mod: --");
        highZoneText.setText("High: --");
        avgHeartRateText.setText("Avg HR: --");
        maxHeartRateText.setText("Max HR: --");
        distanceText.setText("Distance: --");
        avgSpeedText.setText("Avg speed: --");
        ascentText.setText("Ascent: --");
    }
}
