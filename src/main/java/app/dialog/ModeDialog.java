/*
 * Builds the layers sheet in code rather than from a layout: a bold title, the switches seeded
 * from activity.currentDataset, then text links that open further settings. All listeners share
 * one SettingsUpdater, which is given every switch, so any listener can read the others' states.
 * Each ExclusiveCheckListener is given the opposite switch of the TRIMP/7-day pair. When
 * trimpMethod is 4, the load switch is null and its link is missing, so each later use of load is
 * guarded. All spacing goes through dp(), which scales by screen density.
 */
package app.dialog;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.chart2.ExclusiveCheckListener;
import app.chart2.ModeAssigner;
import app.chart2.ModeClickConsumer;
import app.chart2.RunOnCheckListener;
import app.chart2.SettingsUpdater;
import app.share.ChartSettings;
import app.view.ChartView;
import ui.LabResultsSwitch;

import org.cydarel.paiesque.MainActivity;

/**
 * The Trends layers sheet: one switch per chart layer, set from the current chart settings, and
 * links to the settings behind the layers. Every switch change rebuilds the chart settings
 * (SettingsUpdater); TRIMP and the 7-day sum exclude each other. The load (ACWR) layer is not
 * offered for PAI-like, which has no ACWR.
 */
public final class ModeDialog extends BottomSheetDialog {

    /**
     * menu supplies the activity, the labels of the load and trend switches, and the object handed
     * to every listener and link handler.
     */
    public ModeDialog(ChartView menu) {
        super(menu.activity);
        MainActivity activity = menu.activity;
        ChartSettings settings = activity.currentDataset;
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        list.setPadding(pad, dp(8), pad, pad);
        TextView title = new TextView(activity);
        title.setText("Layers");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setPadding(0, dp(8), 0, dp(8));
        list.addView(title);

        LabResultsSwitch trimp = addSwitch(list, "Daily TRIMP", settings.layerTrimp);
        // A null load is still passed to SettingsUpdater below, so the updater receives a null
        // slot in that case.
        LabResultsSwitch load = settings.trimpMethod == 4 ? null : addSwitch(list, menu.loadLabel, settings.layerAcwrPol);
        LabResultsSwitch intensity = addSwitch(list, "Intensity distribution", settings.layerIntensity);
        LabResultsSwitch weekly = addSwitch(list, "7-day sum", settings.layer7Day);
        LabResultsSwitch rhrDaily = addSwitch(list, "Resting HR", settings.layerRhrDaily);
        LabResultsSwitch rhrTrend = addSwitch(list, menu.restingHrLabel, settings.layerRhrTrends);
        LabResultsSwitch hrvDaily = addSwitch(list, "HRV", settings.layerHrvDaily);
        LabResultsSwitch hrvTrend = addSwitch(list, menu.hrvLabel, settings.layerHrvTrends);

        // Listeners are attached after the initial states, so opening the sheet changes nothing.
        SettingsUpdater updater = new SettingsUpdater(menu, trimp, load, intensity, weekly, rhrDaily, rhrTrend, hrvDaily, hrvTrend);
        // Each exclusive listener gets the other switch of the pair, the shared updater, and tag 0
        // for TRIMP or 1 for the 7-day sum.
        trimp.setOnCheckedChangeListener(new ExclusiveCheckListener(weekly, updater, 0));
        weekly.setOnCheckedChangeListener(new ExclusiveCheckListener(trimp, updater, 1));
        // RunOnCheckListener tags 0 to 5 follow the switch order load, intensity, resting HR,
        // resting-HR trend, HRV, HRV trend.
        if (load != null) load.setOnCheckedChangeListener(new RunOnCheckListener(updater, 0));
        intensity.setOnCheckedChangeListener(new RunOnCheckListener(updater, 1));
        rhrDaily.setOnCheckedChangeListener(new RunOnCheckListener(updater, 2));
        rhrTrend.setOnCheckedChangeListener(new RunOnCheckListener(updater, 3));
        hrvDaily.setOnCheckedChangeListener(new RunOnCheckListener(updater, 4));
        hrvTrend.setOnCheckedChangeListener(new RunOnCheckListener(updater, 5));

        // The method link and the load link differ only in this boolean (true here, false below).
        ModeAssigner method = new ModeAssigner(menu, this, true);
        addLink(list, "Method settings", v -> method.accept(v));
        if (load != null) {
            ModeAssigner acwr = new ModeAssigner(menu, this, false);
            addLink(list, "Load (ACWR) settings", v -> acwr.accept(v));
        }
        // These three links differ only in the tag given to ModeClickConsumer: 1, 2 and 3.
        ModeClickConsumer polarized = new ModeClickConsumer(menu, this, 1);
        addLink(list, "Intensity settings", v -> polarized.accept(v));
        ModeClickConsumer sleep = new ModeClickConsumer(menu, this, 2);
        addLink(list, "Sleep window (resting HR, HRV)", v -> sleep.accept(v));
        ModeClickConsumer profile = new ModeClickConsumer(menu, this, 3);
        addLink(list, "Heart-rate profile", v -> profile.accept(v));
        setContentView(list);
    }

    /**
     * Rows are appended in call order, so the order of addSwitch calls is the order on screen.
     */
    private LabResultsSwitch addSwitch(LinearLayout list, String label, boolean checked) {
        LabResultsSwitch toggle = new LabResultsSwitch(getContext(), 0);
        toggle.setText(label);
        toggle.setChecked(checked);
        list.addView(toggle);
        return toggle;
    }

    /**
     * Links are appended after all switches, so they sit below them.
     */
    private void addLink(LinearLayout list, String label, View.OnClickListener onClick) {
        TextView link = new TextView(getContext());
        link.setText(label);
        link.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        link.setPadding(0, dp(12), 0, dp(12));
        link.setOnClickListener(onClick);
        list.addView(link);
    }

    /**
     * Converts dp to pixels with rounding; for example, at density 2.75, dp(16) gives 44 and dp(8)
     * gives 22.
     */
    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
