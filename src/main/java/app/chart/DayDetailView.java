/*
 * Builds the day-detail panel inside a LinearLayout container that the caller must assign before
 * use, since the constructor leaves it null. loadDays records the requested dates and reports the
 * last one to dateListener. It then replaces the panel with a loading line and hands the work to a
 * ChartDataLoader on the shared executor. showSummary later rebuilds every view from a
 * HealthSummary. The add and create helpers append rows to the container in call order, so the
 * order of calls in showSummary is the order on screen. The previous/next buttons and the per-day
 * rows of a multi-day summary lead back into loadDays with a single date.
 */
package app.chart;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.cydarel.paiesque.R;

import app.chart2.AnalysisMode;
import app.chart2.TrimpModeSelector;
import app.core.SettingsStore;
import app.trends.PaiesqueDbManager;
import app.share.ShareJsonBuilder;
import app.background.ResultHandler;
import app.dispatch.EventDispatcher;
import app.listeners2.DispatchClickListener;
import app.health.HealthSharingHelper;

public final class DayDetailView {
    /**
     * The pattern gives the abbreviated weekday, the unpadded day of month, the abbreviated month
     * and a four-digit year. The fixed English locale keeps the names independent of the device
     * language.
     */
    public static final DateTimeFormatter FULL_DATE_FORMATTER = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.ENGLISH);
    /**
     * Day and abbreviated month only; it forms the start of a range title, whose end uses the full
     * pattern.
     */
    public static final DateTimeFormatter SHORT_DATE_FORMATTER = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH);
    public final Activity activity;
    public final PaiesqueDbManager dbManager;
    public final ChartDataHelper helper;
    public final ResultHandler onOpenDetail;
    public final ResultHandler dateListener;
    /**
     * Assigned from outside; every method that adds or removes views dereferences it, so it must
     * be set before loadDays or showSummary run.
     */
    public LinearLayout container;
    /**
     * Read at the start of each loadDays call and passed to the loader with the value it has at
     * that moment.
     */
    public int dayOffset;
    /**
     * The dates last requested; shiftDay only acts when this holds exactly one LocalDate.
     */
    public List days;
    /**
     * Starts at Integer.MIN_VALUE and is handed to each loader along with dayOffset.
     */
    public int loadedKey = Integer.MIN_VALUE;
    /**
     * Incremented once per loadDays call, so each loader receives a distinct, increasing request
     * number.
     */
    public int requestCount;
    public f5.e_2 dataLoader;

    /**
     * Keeps the collaborators and creates one ChartDataHelper from the database manager, share
     * builder and settings store; the container is not set here.
     */
    public DayDetailView(Activity activity, PaiesqueDbManager dbManager, ShareJsonBuilder shareJsonBuilder, SettingsStore store, ResultHandler onOpenDetail, ResultHandler dateListener) {
        this.activity = activity;
        this.dbManager = dbManager;
        this.helper = new ChartDataHelper(dbManager, shareJsonBuilder, store);
        this.onOpenDetail = onOpenDetail;
        this.dateListener = dateListener;
    }

    /**
     * days must not be empty, because its last element is read to notify dateListener before the
     * container is touched; an empty list throws IndexOutOfBoundsException and leaves the previous
     * views in place. The key, offset and request number are copied into locals, so the background
     * task gets this call's values even if the fields change afterwards.
     */
    public final void loadDays(List days) {
        this.days = days;
        int request = ++this.requestCount;
        int key = this.loadedKey;
        int offset = this.dayOffset;
        dateListener.accept((LocalDate) days.get(days.size() - 1));
        // Old content is cleared, so only the loading line is visible until showSummary rebuilds
        // the panel.
        container.removeAllViews();
        TextView loading = createText(15, "Loading…", false);
        container.addView(loading);
        // The work continues off the calling thread on the shared executor.
        app.concurrent.AppExecutors.getInstance().executor.execute(new ChartDataLoader(this, days, key, offset, request, 0));
    }

    /**
     * Base factory for every text line: size in sp, the theme's colorOnSurface as text colour and
     * a 1.15 line-spacing multiplier. bold switches the default typeface to bold.
     */
    public final TextView createText(int textSizeSp, String textContent, boolean bold) {
        TextView textView = new TextView(activity);
        textView.setText(textContent);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) textSizeSp);
        int theme = themeColor(R.attr.colorOnSurface);
        textView.setTextColor(theme);
        textView.setLineSpacing(0f, 1.15f);
        if (bold) {
            textView.setTypeface(null, Typeface.BOLD);
        }
        return textView;
    }

    /**
     * Appends a row holding the title, which takes all leftover width (zero width with weight 1),
     * and a 48 dp info button at its end. The EventDispatcher for mode is built only when mode is
     * non-null; the click listener receives the activity, onInfoClick and that dispatcher, which
     * may be null. The content description and tooltip both read "About " plus the title, so
     * screen readers announce which section the button explains.
     */
    public final void addSectionHeader(String title, Supplier onInfoClick, AnalysisMode mode) {
        LinearLayout headerLayout = new LinearLayout(activity);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        // 16 dp of top padding separates this section from the previous one.
        headerLayout.setPadding(0, dp(16), 0, 0);
        TextView headerText = createText(17, title, true);
        headerLayout.addView(headerText, new LinearLayout.LayoutParams(0, -2, 1f));
        EventDispatcher runnable = (mode == null) ? null : new EventDispatcher(this, 1, mode);
        ImageButton infoButton = new ImageButton(activity);
        infoButton.setImageResource(R.drawable.ic_info_outline_24);
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorOnSurface, typedValue, true);
        infoButton.setImageTintList(ColorStateList.valueOf(typedValue.data));
        TypedValue typedValue2 = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue2, true);
        infoButton.setBackgroundResource(typedValue2.resourceId);
        infoButton.setContentDescription("About ".concat(title));
        androidx.appcompat.widget.TooltipCompat.setTooltipText(infoButton, "About ".concat(title));
        infoButton.setOnClickListener(new DispatchClickListener(activity, onInfoClick, runnable, 2));
        infoButton.setLayoutParams(new LinearLayout.LayoutParams(HealthSharingHelper.dpToPx(activity, 48), HealthSharingHelper.dpToPx(activity, 48)));
        headerLayout.addView(infoButton);
        container.addView(headerLayout);
    }

    /**
     * Moves a single-day view by i days; for example, i = -1 loads the day before. It does nothing
     * when days is null or holds zero or several dates. It also refuses any date after today, as
     * given by LocalDate.now() in the default time zone, so "next" on today does nothing.
     */
    public final void shiftDay(int i) {
        List currentDays = days;
        if (currentDays == null || currentDays.size() != 1) {
            return;
        }
        LocalDate date = ((LocalDate) days.get(0)).plusDays(i);
        if (date.isAfter(LocalDate.now())) {
            return;
        }
        loadDays(Collections.singletonList(date));
    }

    /**
     * One chevron drawable serves both directions: the backward button is the same image rotated
     * 180 degrees. The button is a 48 dp square, tinted with colorOnSurface on a borderless
     * selectable background.
     */
    public final ImageButton createNavButton(boolean forward, Runnable onClick) {
        ImageButton button = new ImageButton(activity);
        button.setImageResource(R.drawable.ic_chevron_right);
        if (!forward) {
            button.setRotation(180f);
        }
        button.setImageTintList(ColorStateList.valueOf(themeColor(R.attr.colorOnSurface)));
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true);
        button.setBackgroundResource(typedValue.resourceId);
        button.setContentDescription(forward ? "Next day" : "Previous day");
        button.setOnClickListener(new RunnableClickListener(onClick, 0));
        int size = dp(48);
        button.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return button;
    }

    /**
     * Resolves a theme attribute and returns its raw data, which for colour attributes is the
     * colour value.
     */
    public final int themeColor(int attrId) {
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(attrId, typedValue, true);
        return typedValue.data;
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel; for example, 16 dp at density 2.75
     * gives 44 px.
     */
    public final int dp(int value) {
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * Section label: 14 sp text with 8 dp above and 2 dp below.
     */
    public final TextView createHeader(String title) {
        TextView textView = createText(14, title, false);
        textView.setPadding(0, dp(8), 0, dp(2));
        return textView;
    }

    /**
     * Small 13 sp note with 4 dp above.
     */
    public final TextView createCaption(String text) {
        TextView textView = createText(13, text, false);
        textView.setPadding(0, dp(4), 0, 0);
        return textView;
    }

    /**
     * When non-null, bounds must hold at least three values, since all three are read for the
     * description. isFraction chooses the " %" or " min" suffix in the accessibility text and
     * turns on percent labels in the bar; isRange turns on the dashed divider. For example, {30,
     * 50, 20} with isFraction gives "low 30 %, moderate 50 %, high 20 %".
     */
    public final SegmentBarView createSegmentBar(double[] bounds, boolean isFraction, boolean isRange) {
        SegmentBarView segmentBarView = new SegmentBarView(activity);
        segmentBarView.values = bounds;
        segmentBarView.showPercent = isFraction;
        segmentBarView.showDivider = isRange;
        String description = "";
        if (bounds == null) {
            description = "";
        } else {
            String suffix = isFraction ? " %" : " min";
            description = String.format(Locale.US, "low %.0f%s, moderate %.0f%s, high %.0f%s", segmentBarView.values[0], suffix, segmentBarView.values[1], suffix, segmentBarView.values[2], suffix);
        }
        segmentBarView.setContentDescription(description);
        segmentBarView.invalidate();
        int margin = dp(4);
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT: the bar takes the full width, and its height
        // comes from the view's own measure.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.topMargin = margin;
        segmentBarView.setLayoutParams(layoutParams);
        return segmentBarView;
    }

    /**
     * A null array, or a total of zero or less, shows a text line instead of an empty bar. The
     * values always go to the bar as percentages, and isRange controls the dashed outline.
     */
    public final void addSegmentSection(String title, double[] values, boolean isRange) {
        container.addView(createHeader(title));
        if (values == null || values[0] + values[1] + values[2] <= 0.0d) {
            container.addView(createText(15, "No training time in this window.", false));
        } else {
            container.addView(createSegmentBar(values, true, isRange));
        }
    }

    /**
     * Adds a header and a ProgressBarView. The last argument becomes the bar's fill colour, and
     * clickBounds its marker position in the same units as total. A max of zero or less is
     * replaced by 1, so the bar's value / maxValue ratio never divides by zero.
     */
    public final void addBar(String description, double total, double max, double clickBounds, int fraction) {
        container.addView(createHeader(description));
        ProgressBarView progressBarView = new ProgressBarView(activity, fraction);
        progressBarView.value = total;
        progressBarView.maxValue = (max > 0.0d) ? max : 1.0d;
        progressBarView.marker = clickBounds;
        progressBarView.invalidate();
        progressBarView.setContentDescription(description);
        int margin = dp(4);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.topMargin = margin;
        container.addView(progressBarView, layoutParams);
    }

    /**
     * bounds is the night value, clickBounds the average, and fraction and rowIndex the lower and
     * upper ends of the normal range, as the assignments to the RangeChartView show. Nothing is
     * added when both the night value and the average are null. The header states where the
     * average falls, and the chart's content description adds the raw numbers.
     */
    public final void addRangeRow(String description, String title, Double bounds, Double clickBounds, Double fraction, Double rowIndex, int offset) {
        if (bounds == null && clickBounds == null) {
            return;
        }
        StringBuilder contentBuilder = new StringBuilder(description).append(", ").append(title).append(": ");
        if (clickBounds == null) {
            // offset appears only in this text, as the length of the window in days.
            contentBuilder.append("no average, fewer than 3 nights in ").append(offset).append(" days");
        } else if (fraction == null || rowIndex == null) {
            contentBuilder.append("normal range needs more nights");
        } else {
            // The boundaries count as inside: with a range of 55 to 62, an average of 62 is
            // "inside" and 62.5 is "above".
            String gender;
            if (clickBounds.doubleValue() > rowIndex.doubleValue()) {
                gender = "above";
            } else {
                boolean isLess;
                isLess = clickBounds.doubleValue() < fraction.doubleValue();
                gender = isLess ? "below" : "inside";
            }
            contentBuilder.append("average ").append(gender).append(" your normal range");
        }
        // The average can exist while this night has no reading; this note tells the two cases
        // apart.
        if (bounds == null) {
            contentBuilder.append(" (no value this night)");
        }
        container.addView(createHeader(contentBuilder.toString()));
        // Built from a copy, so the numbers go only into the accessibility text and not into the
        // visible header.
        StringBuilder accessibilityBuilder = new StringBuilder(contentBuilder);
        if (bounds != null) {
            accessibilityBuilder.append(", night ").append(formatValue(bounds.doubleValue()));
        }
        if (clickBounds != null) {
            accessibilityBuilder.append(", average ").append(formatValue(clickBounds.doubleValue()));
        }
        if (fraction != null && rowIndex != null) {
            accessibilityBuilder.append(", normal ").append(formatValue(fraction.doubleValue())).append(" to ").append(formatValue(rowIndex.doubleValue()));
        }
        RangeChartView rangeChartView = new RangeChartView(activity);
        rangeChartView.normalLow = fraction;
        rangeChartView.normalHigh = rowIndex;
        rangeChartView.average = clickBounds;
        rangeChartView.night = bounds;
        rangeChartView.invalidate();
        rangeChartView.setContentDescription(accessibilityBuilder.toString());
        int margin = dp(2);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.topMargin = margin;
        container.addView(rangeChartView, layoutParams);
    }

    /**
     * Shows a loaded summary: the date (one day with previous/next buttons), the load of the shown
     * method with the other methods' averages, the minutes per zone and intensity distribution,
     * the load trend, and the night's resting HR and HRV; for several days one line per day, which
     * opens that day.
     */
    public final void showSummary(HealthSummary summary) {
        // Everything is rebuilt from scratch, which also removes the loading line added by
        // loadDays.
        container.removeAllViews();
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // A range title joins the first date in the short pattern and the last date in the full
        // pattern with an en dash.
        String title = summary.singleDay ? summary.lastDate.format(FULL_DATE_FORMATTER)
                : ((LocalDate) summary.dates.get(0)).format(SHORT_DATE_FORMATTER) + " \u2013 " + summary.lastDate.format(FULL_DATE_FORMATTER);
        // Navigation arrows appear only for a single day: SteppingRunnable with 0 sits on the left
        // (backward) button and with 1 on the right.
        if (summary.singleDay) header.addView(createNavButton(false, new SteppingRunnable(this, 0)));
        header.addView(createText(18, title, true), new LinearLayout.LayoutParams(0, -2, 1f));
        if (summary.singleDay) header.addView(createNavButton(true, new SteppingRunnable(this, 1)));
        container.addView(header);
        container.addView(createCaption(summary.deviceLabel));

        addSectionHeader("Training load", new InsightSupplier(1, summary), AnalysisMode.METHOD);
        // Method 4 is reported in PAI and every other method in TRIMP; the per-day rows below
        // reuse this unit.
        String unit = summary.method == 4 ? "PAI" : "TRIMP";
        // A locked method shows only the requirement message and no value.
        if (summary.methodLocked) {
            container.addView(createText(15, "iTRIMP needs a laboratory profile", false));
        } else {
            container.addView(createText(15, summary.value == null ? "No " + unit + " in this range"
                    : String.format(Locale.US, "%.0f %s per day \u00b7 %s", summary.value, unit, TrimpModeSelector.describeMethod(summary.method)), false));
        }
        // Joins each methodValues entry as its name and value, separated by middle dots; a null
        // value prints as an en dash.
        StringBuilder others = new StringBuilder();
        for (java.util.Map.Entry<String, Double> entry : summary.methodValues.entrySet()) {
            if (others.length() > 0) others.append(" \u00b7 ");
            others.append(entry.getKey()).append(' ').append(entry.getValue() == null ? "\u2013" : formatValue(entry.getValue()));
        }
        container.addView(createCaption(others.toString()));
        // zoneHours holds hours, and multiplying by 60 shows minutes, so 0.5 h becomes 30. The bar
        // gets isFraction false, so its labels are plain minute counts.
        if (summary.zoneHours != null) {
            container.addView(createHeader("Minutes per day: low, moderate, high"));
            container.addView(createSegmentBar(new double[]{summary.zoneHours[0] * 60, summary.zoneHours[1] * 60, summary.zoneHours[2] * 60}, false, false));
        }
        // The chronic and ACWR parts are appended only when present; the third value prints with
        // two decimals, while the others use formatValue.
        if (summary.trendValue != null) {
            container.addView(createCaption("Acute " + formatValue(summary.trendValue)
                    + (summary.trendLower != null ? " \u00b7 chronic " + formatValue(summary.trendLower) : "")
                    + (summary.trendUpper != null ? " \u00b7 ACWR " + String.format(Locale.US, "%.2f", summary.trendUpper) : "")));
        }
        // Only for method 4: zoneTotal is drawn on a 0 to 100 scale with the marker at 100, so a
        // value of 100 or more fills the bar up to the marker at its right end.
        if (summary.method == 4) {
            addBar("PAI, last 7 days", summary.zoneTotal, 100.0d, 100.0d, themeColor(R.attr.colorPrimary));
        }

        addSectionHeader("Intensity distribution", new InsightSupplier(3, summary), AnalysisMode.POLARIZED);
        addSegmentSection("Week", summary.breakdown, false);
        addSegmentSection("Training period", summary.cumulativeBreakdown, true);

        // A single day shows the night rows and the heart-rate minutes; several days show one
        // tappable line per day instead.
        if (summary.singleDay) {
            addSectionHeader("Night: resting HR and HRV", new InsightSupplier(0, summary), AnalysisMode.SLEEP);
            addRangeRow("Resting HR", "bpm", summary.restingHr, summary.restingHrBaseline, summary.restingHrLower, summary.restingHrUpper, summary.restingDays);
            addRangeRow("HRV", "ms", summary.hrv, summary.hrvBaseline, summary.hrvLower, summary.hrvUpper, summary.restingDays);
            // Shown when neither night reading exists, whether or not the range rows above were
            // added for their averages.
            if (summary.restingHr == null && summary.hrv == null) {
                container.addView(createText(15, "No night values for this day.", false));
            }
            addSectionHeader("Heart rate of the day", new InsightSupplier(2, summary), AnalysisMode.PROFILE);
            container.addView(createCaption(summary.heartRateMinutes + " minutes with data"));
        } else {
            // Each entry must be a DailyValues. mean, lower and upper print as the load, resting
            // HR and HRV; missing parts are left out, and a missing mean shows an en dash.
            for (Object entry : summary.days) {
                DailyValues day = (DailyValues) entry;
                String line = day.date.format(FULL_DATE_FORMATTER) + ": "
                        + (day.mean == null ? "\u2013" : formatValue(day.mean) + " " + unit)
                        + (day.lower == null ? "" : " \u00b7 RHR " + formatValue(day.lower))
                        + (day.upper == null ? "" : " \u00b7 HRV " + formatValue(day.upper));
                TextView row = createText(15, line, false);
                row.setPadding(0, dp(6), 0, dp(6));
                // The lambda captures this row's day, so a tap loads exactly that date as a
                // single-day view.
                row.setOnClickListener(v -> loadDays(Collections.singletonList(day.date)));
                container.addView(row);
            }
        }
    }

    /**
     * Values of 10 or more round to whole numbers and smaller ones keep one decimal: 12.4 gives
     * "12", 7.26 gives "7.3", and any negative value, such as -15, gives "-15.0".
     */
    public static String formatValue(double value) {
        String format = value >= 10.0d ? "%.0f" : "%.1f";
        return String.format(Locale.US, format, Double.valueOf(value));
    }

    /** Shows the given days, as a tap on a day of the chart does; the same as loadDays. */
    public final void selectDates(List days) {
        loadDays(days);
    }
}
