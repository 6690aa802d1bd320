/*
 * Shows heart rate zone ranges from the stored resting and maximum heart rate, along with a
 * collapsible health insights section. onCreate closes the screen when no SettingsStore exists.
 * Otherwise it binds views, starts the insights content collapsed, writes the zone ranges and
 * starts a HealthLoader thread. populateHealthMetrics compares the stored resting HR with a 30-day
 * average from history, and the stored max HR with a high percentile of recorded heart rates. It
 * then builds a HealthMetrics object and the one-line summary.
 */
package org.cydarel.paiesque.ui;

import app.core.SettingsStore;

import metrics.HealthMetrics;

import zones.HrRange;

import screen.ClickListener;

import data.AppComponent;
import data.HealthDatabase;

import app.log.AppLogger;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import insights.HealthLoader;
import insights.InsightsAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.R;

public class ZoneAnalysisActivity extends AppCompatActivity {
    public static final int DEFAULT_VALUE = 0;
    public RecyclerView recyclerView;
    public InsightsAdapter insightsAdapter;
    public LinearLayout headerLayout;
    public ViewGroup contentLayout;
    public ImageView expandIcon;
    public TextView summaryText;
    public TextView textLabel;
    public AppComponent appComponent;
    /**
     * Set by populateHealthMetrics; null until it has run.
     */
    public HealthMetrics healthMetrics;
    /**
     * Copied from the application component in onCreate and read again in populateHealthMetrics.
     */
    public SettingsStore settings;
    public TextView restingHrLabel;
    public TextView maxHrLabel;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_zone_analysis);
        this.appComponent = ((PaiesqueApplication) getApplication()).appComponent;
        SettingsStore settingsStore = (SettingsStore) this.appComponent.settingsStore;
        this.settings = settingsStore;
        // Without settings nothing below can be computed, so the activity finishes and returns
        // before any view is bound.
        if (settingsStore == null) {
            AppLogger.warn("ZoneAnalysisActivity", "SettingsManager is null - cannot proceed");
            Toast.makeText(getApplicationContext(), "Settings not available. Please configure settings first.", Toast.LENGTH_LONG).show();
            super.finish();
            return;
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        this.restingHrLabel = (TextView) findViewById(R.id.restingHrLabel);
        this.maxHrLabel = (TextView) findViewById(R.id.maxHrLabel);
        this.headerLayout = (LinearLayout) findViewById(R.id.headerLayout);
        this.contentLayout = (ViewGroup) findViewById(R.id.contentLayout);
        this.expandIcon = (ImageView) findViewById(R.id.expandIcon);
        this.textLabel = (TextView) findViewById(R.id.textLabel);
        this.summaryText = (TextView) findViewById(R.id.summaryText);
        // Stays 0 if the database lookup below throws, and the top zone then shows 0 as its upper
        // bound.
        int measuredMaxHr = 0;
        // These lines log whether each insights view was found in the layout.
        AppLogger.info("ZoneAnalysisActivity", "Health insights header: " + (this.headerLayout != null));
        AppLogger.info("ZoneAnalysisActivity", "Health insights content: " + (this.contentLayout != null));
        AppLogger.info("ZoneAnalysisActivity", "Health insights expand icon: " + (this.expandIcon != null));
        AppLogger.info("ZoneAnalysisActivity", "Health insights text: " + (this.textLabel != null));
        AppLogger.info("ZoneAnalysisActivity", "Health insights summary: " + (this.summaryText != null));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_activity_zone_analysis);
        }
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        InsightsAdapter insightsAdapter = new InsightsAdapter();
        this.insightsAdapter = insightsAdapter;
        this.recyclerView.setAdapter(insightsAdapter);
        AppLogger.info("ZoneAnalysisActivity", "Setting up health insights toggle");
        AppLogger.info("ZoneAnalysisActivity", "Before setup - Content visibility: " + this.contentLayout.getVisibility());
        AppLogger.info("ZoneAnalysisActivity", "Before setup - Content height: " + this.contentLayout.getHeight());
        // The content starts collapsed: hidden (8 is View.GONE), at zero height and with the
        // expand icon unrotated. Expanding is left to the header's ClickListener.
        this.contentLayout.setVisibility(8);
        ViewGroup.LayoutParams layoutParams = this.contentLayout.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = 0;
            this.contentLayout.setLayoutParams(layoutParams);
            AppLogger.info("ZoneAnalysisActivity", "Set content layout height to 0");
        }
        this.expandIcon.setRotation(0.0f);
        LinearLayout linearLayout = this.headerLayout;
        if (linearLayout != null) {
            linearLayout.setOnClickListener(new ClickListener(5, this));
            AppLogger.info("ZoneAnalysisActivity", "ClickListener set on health insights header");
        }
        // Requests a new layout pass so the zero height takes effect.
        this.contentLayout.requestLayout();
        this.headerLayout.requestLayout();
        AppLogger.info("ZoneAnalysisActivity", "After setup - Content visibility: " + this.contentLayout.getVisibility());
        AppLogger.info("ZoneAnalysisActivity", "After setup - Content height: " + this.contentLayout.getHeight());
        int restingHr = this.settings.getRestingHr();
        int maxHr = this.settings.getMaxHr();
        // A stored 0 is replaced by 60 bpm resting and 180 bpm max for the zone calculation.
        if (restingHr == 0) {
            restingHr = 60;
        }
        if (maxHr == 0) {
            maxHr = 180;
        }
        try {
            measuredMaxHr = ((HealthDatabase) this.appComponent.healthDatabase).getMeasuredMaxHr();
        } catch (Exception e) {
            AppLogger.error("ZoneAnalysisActivity", "Error getting measured max HR", e);
        }
        // The four lower zones show the ranges that HrRange.zone returns for each fraction pair.
        HrRange zoneCalculator = new HrRange();
        zoneCalculator.restingHr = restingHr;
        zoneCalculator.maxHr = maxHr;
        setZoneRange(R.id.zone50High, zoneCalculator.zone(0.5d, 0.59d));
        setZoneRange(R.id.zone60High, zoneCalculator.zone(0.6d, 0.69d));
        setZoneRange(R.id.zone70High, zoneCalculator.zone(0.7d, 0.79d));
        setZoneRange(R.id.zone80High, zoneCalculator.zone(0.8d, 0.89d));
        // The top zone starts at 90% of the reserve above resting HR and ends at the measured max.
        // Example, resting 60 and max 180: 60 + round(120 × 0.9) = 168, shown as "168-" followed
        // by the measured value.
        int anaerobicLow = restingHr + (int) Math.round((maxHr - restingHr) * 0.9d);
        TextView textView = (TextView) findViewById(R.id.zone90Low);
        if (textView != null) {
            textView.setText(anaerobicLow + "-" + measuredMaxHr);
        }
        // HealthLoader runs on a new thread, so onCreate returns without waiting for it.
        new Thread(new HealthLoader(this, 0)).start();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        super.finish();
        return true;
    }

    /**
     * Builds the comparison texts for one device. Each text starts as a default and is replaced
     * only when data exists. The resting side uses the device's resting HR history, while the max
     * side queries the HEART_RATES table without a device filter.
     */
    public final void populateHealthMetrics(int deviceId) {
        TreeMap<LocalDate, Integer> restingHrHistory = ((HealthDatabase) this.appComponent.healthDatabase).getRestingHrHistory(deviceId);
        SQLiteDatabase database = ((HealthDatabase) this.appComponent.healthDatabase).getDatabase();
        // maxHrHighText, maxHrStatusText and maxHrAdvice start as default texts that stay when no
        // data replaces them; the other strings are formats or alternatives chosen below.
        String maxHrHighText = getString(R.string.max_hr_high);
        String rhrSameFormat = getString(R.string.max_hr_optimal);
        String rhrAboveFormat = getString(R.string.max_hr_low_auto);
        String rhrBelowFormat = getString(R.string.max_hr_low_manual);
        String maxHrStatusText = getString(R.string.rhr_optimal_same);
        String optimal = getString(R.string.rhr_optimal_diff_above);
        String maxHrAboveFormat = getString(R.string.rhr_optimal_diff_below);
        String maxHrBelowFormat = getString(R.string.rhr_optimal_auto);
        String lowAuto = getString(R.string.rhr_optimal_manual);
        String maxHrAdvice = getString(R.string.rhr_optimal_same_auto);
        String manualAbove = getString(R.string.rhr_detected_range_format_below);
        String manualBelow = getString(R.string.rhr_detected_range_format_above);
        String manualInRangeAdvice = getString(2131820617);
        String autoInRangeAdvice = getString(2131820616);
        SettingsStore settings = this.settings;
        int restingHr = settings.getRestingHr();
        int maxHr = settings.getMaxHr();
        // sum ends up holding the rounded 30-day average resting HR, or 0 when there is none.
        int sum;
        if (!restingHrHistory.isEmpty()) {
            // Average resting HR over the last 30 days
            LocalDate now = LocalDate.now();
            LocalDate monthAgo = now.minusDays(30L);
            double total = 0.0;
            int count = 0;
            for (Map.Entry<LocalDate, Integer> entry : restingHrHistory.entrySet()) {
                LocalDate key = entry.getKey();
                // The window includes both ends, today and 30 days back, and skips future dates.
                // Example: 58, 62 and 61 in the window give 181 / 3 = 60.33, stored as 60.
                if (!key.isBefore(monthAgo) && !key.isAfter(now)) {
                    total += (double) entry.getValue().intValue();
                    count++;
                }
            }
            if (count > 0) {
                sum = (int) Math.round(total / count);
            } else {
                sum = 0;
            }
        } else {
            sum = 0;
        }
        int measuredHr = 0;
        // A null or closed database leaves measuredHr at 0.
        if (database != null && database.isOpen()) {
            try {
                ArrayList<Integer> highHrList = new ArrayList<>();
                // Reads at most the 100 highest readings above 100 bpm, highest first.
                try (Cursor cursor = database.rawQuery("SELECT HEART_RATE FROM HEART_RATES WHERE HEART_RATE > 100 ORDER BY HEART_RATE DESC LIMIT 100", null)) {
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            highHrList.add(cursor.getInt(0));
                        }
                    }
                }
                if (!highHrList.isEmpty()) {
                    // Indexing 5% into the descending list skips the top outliers: 100 readings
                    // give index 5, the sixth highest, and fewer than 20 give index 0, the
                    // highest.
                    int index = (int) ((double) highHrList.size() * 0.05d);
                    measuredHr = highHrList.get(Math.max(0, index)).intValue();
                    AppLogger.info("HealthMetricsAnalyzer", "Measured max HR (95th percentile): " + measuredHr);
                }
            } catch (Exception e) {
                AppLogger.error("HealthMetricsAnalyzer", "Error calculating measured max HR", e);
            }
        }
        AppLogger.info("HealthMetricsAnalyzer", String.format("Health metrics - RHR: %d vs %d, MaxHR: %d vs %d",
                Integer.valueOf(sum), Integer.valueOf(restingHr),
                Integer.valueOf(measuredHr), Integer.valueOf(maxHr)));
        // rhrDiff is stored minus average: stored 62 against an average of 60 gives 2, which picks
        // the above format with (2, 60, 62).
        if (sum > 0) {
            int rhrDiff = restingHr - sum;
            if (rhrDiff == 0) {
                maxHrHighText = String.format(rhrSameFormat, new Object[]{Integer.valueOf(sum)});
            } else if (rhrDiff > 0) {
                maxHrHighText = String.format(rhrAboveFormat, new Object[]{Integer.valueOf(rhrDiff), Integer.valueOf(sum), Integer.valueOf(restingHr)});
            } else {
                maxHrHighText = String.format(rhrBelowFormat, new Object[]{Integer.valueOf(-rhrDiff), Integer.valueOf(sum), Integer.valueOf(restingHr)});
            }
        }
        // diff is measured minus stored: measured 185 against stored 180 gives 5, which picks the
        // above format with (5, 185, 180).
        if (measuredHr > 0) {
            int diff = measuredHr - maxHr;
            if (diff == 0) {
                maxHrStatusText = String.format(optimal, new Object[]{Integer.valueOf(measuredHr)});
            } else if (diff > 0) {
                maxHrStatusText = String.format(maxHrAboveFormat, new Object[]{Integer.valueOf(diff), Integer.valueOf(measuredHr), Integer.valueOf(maxHr)});
            } else {
                maxHrStatusText = String.format(maxHrBelowFormat, new Object[]{Integer.valueOf(-diff), Integer.valueOf(measuredHr), Integer.valueOf(maxHr)});
            }
        }
        boolean manualMaxHr;
        synchronized (settings) {
            manualMaxHr = settings.getBoolean("manual_max_hr", false);
        }
        // A ±5 bpm band around the stored max splits low, high and in range: with max 180, below
        // 175 is low, above 185 is high, and 175–185 is in range. Low keeps the default advice
        // unless manual_max_hr is set, and a measuredHr of 0 also counts as low.
        if (measuredHr < maxHr - 5) {
            if (manualMaxHr) {
                maxHrAdvice = lowAuto;
            }
        } else if (measuredHr > maxHr + 5) {
            maxHrAdvice = manualMaxHr ? manualAbove : manualBelow;
        } else {
            maxHrAdvice = manualMaxHr ? manualInRangeAdvice : autoInRangeAdvice;
        }
        // Built from the average and stored resting HR, the measured and stored max HR, and the
        // three texts, before the summary is written.
        this.healthMetrics = new HealthMetrics(sum, restingHr, measuredHr, maxHr, maxHrHighText, maxHrStatusText, maxHrAdvice);
        StringBuilder summaryText = new StringBuilder();
        if (sum > 0) {
            int rhrDiff2 = restingHr - sum;
            if (rhrDiff2 == 0) {
                summaryText.append(getString(R.string.summary_rhr_optimal));
            } else if (rhrDiff2 > 0) {
                summaryText.append(getString(R.string.summary_rhr_above, new Object[]{Integer.valueOf(rhrDiff2)}));
            } else {
                summaryText.append(getString(R.string.summary_rhr_below, new Object[]{Integer.valueOf(-rhrDiff2)}));
            }
        }
        if (measuredHr > 0) {
            // The " • " separator is added only when a resting part is already present.
            if (summaryText.length() > 0) {
                summaryText.append(" • ");
            }
            int maxDiff = measuredHr - maxHr;
            if (maxDiff == 0) {
                summaryText.append(getString(R.string.summary_max_hr_optimal));
            } else if (maxDiff > 0) {
                summaryText.append(getString(R.string.summary_max_hr_low, new Object[]{Integer.valueOf(maxDiff)}));
            } else {
                summaryText.append(getString(R.string.summary_max_hr_high, new Object[]{Integer.valueOf(-maxDiff)}));
            }
        }
        // With neither an average nor a measured max available, the default summary is shown.
        if (summaryText.length() == 0) {
            this.summaryText.setText(R.string.summary_default);
        } else {
            this.summaryText.setText(summaryText.toString());
        }
    }

    /**
     * Writes the range's restingHr and maxHr fields as "low-high"; a missing view is skipped.
     */
    public final void setZoneRange(int viewId, HrRange calculator) {
        TextView textView = (TextView) findViewById(viewId);
        if (textView != null) {
            textView.setText(calculator.restingHr + "-" + calculator.maxHr);
        }
    }
}
