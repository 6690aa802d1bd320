/*
 * Builds the styled legend texts for the HRV chart and the intensity-distribution chart, each
 * returned as a LegendSection of titled LegendItems. The constructor resolves the zone colours and
 * the theme's primary colour once. The two build methods read the current settings from the
 * SettingsStore on every call, so calling them again after a settings change gives updated text.
 * Shared helpers insert inline chart markers (a placeholder space carrying a MarkerSpan), create
 * the paints for them, and bold bullet characters or colour zone labels. Those styling steps scan
 * the finished string, so they run after the last append.
 */
package app.chart2;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import chart.LegendItem;
import chart.LegendSection;
import androidx.core.content.ContextCompat;
import app.core.SettingsStore;
import app.explain.Explanations;
import app.healthconnect.AppUtils;
import intensity.IntensityPattern;
import app.listeners2.ResultConsumer;
import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;

/**
 * Builds the explanation texts (HRV and intensity distribution) shown with the charts.
 */
public final class HrvTextFactory {

    /**
     * The activity supplies the colour resources in the constructor and the display density passed
     * to every marker span.
     */
    public final MainActivity activity;
    /** The activity, as the legend task reads it. */
    public final MainActivity context;
    /**
     * Read on every build call rather than cached, so each section reflects the settings at that
     * moment.
     */
    public final SettingsStore data;
    /**
     * The colour fields are resolved once at construction; a colour change afterwards is only seen
     * by a new instance.
     */
    public final int greenColor;
    public final int yellowColor;
    public final int redColor;
    /**
     * Comes from the theme's colorPrimary attribute, falling back to the app's primaryColor
     * resource when the theme leaves it unset; it colours the dashed 100 % line of the intensity
     * legend.
     */
    public final int primaryColor;
    public final int hrvColor;

    /**
     * The "#0" patterns always print at least one integer digit, so 0.5 becomes "0.50" with
     * twoDecimal and never ".50".
     */
    public final DecimalFormat oneDecimal = new DecimalFormat("#0");
    /**
     * For example 1.5 prints as "1.50" here and as "1.500" with threeDecimal.
     */
    public final DecimalFormat twoDecimal = new DecimalFormat("#0.00");
    public final DecimalFormat threeDecimal = new DecimalFormat("#0.000");

    /**
     * The activity must already carry its theme, because colorPrimary is read from its styled
     * attributes.
     */
    public HrvTextFactory(MainActivity activity, SettingsStore data) {
        this.activity = activity;
        this.context = activity;
        this.data = data;
        this.greenColor = ContextCompat.getColor(activity, R.color.green);
        this.yellowColor = ContextCompat.getColor(activity, R.color.average_yellow);
        this.redColor = ContextCompat.getColor(activity, R.color.high_red);
        this.hrvColor = ContextCompat.getColor(activity, R.color.hrv_daily);

        // Values are read by their position in this array, so index 1 is colorPrimary. recycle
        // returns the array to the system and must come after the last read.
        TypedArray theme = activity.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary, R.attr.colorPrimary});
        theme.getColor(0, Color.BLACK);
        this.primaryColor = theme.getColor(1, ContextCompat.getColor(activity, R.color.primaryColor));
        theme.recycle();
    }

    /**
     * Bolds every bullet character in place, one single-character span per bullet. The text is
     * left unchanged, so positions found in the string snapshot stay valid for setSpan.
     */
    public static void boldBullets(Spannable sp) {
        String text = sp.toString();
        int i = 0;
        // Searching from i and then stepping one past each hit finds each bullet exactly once and
        // ends when indexOf returns -1; for "• a\n• b" positions 0 and 4 are bolded.
        while ((i = text.indexOf("\u2022", i)) != -1) {
            sp.setSpan(new StyleSpan(Typeface.BOLD), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            i++;
        }
    }

    /* ---------------- SHARED SECTIONS ---------------- */

    public void appendLineItem(SpannableStringBuilder builder, Paint paint, String text) {
        // A single space serves as the placeholder that carries the line marker. The item texts
        // start with two spaces to keep the label clear of the drawn marker.
        builder.append(" ");
        int s = builder.length() - 1;
        // With EXCLUSIVE_EXCLUSIVE, text appended right after does not join the span, so only the
        // placeholder space carries the marker.
        builder.setSpan(new MarkerSpan(paint, MarkerShape.LINE, activity.getResources().getDisplayMetrics().density), s, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(text);
    }

    public void appendMarkerItem(SpannableStringBuilder builder, Paint paint, boolean square, String text) {
        builder.append(" ");
        int s = builder.length() - 1;
        // Same placeholder scheme as appendLineItem; the flag only picks the marker shape, and
        // true gives a square.
        MarkerShape shape = square ? MarkerShape.SQUARE_MARKER : MarkerShape.CIRCLE_MARKER;
        builder.setSpan(new MarkerSpan(paint, shape, activity.getResources().getDisplayMetrics().density), s, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(text);
    }

    /**
     * Passing null for dash gives a solid stroke, since setPathEffect(null) clears any path
     * effect. Each call returns a new Paint, so changing one, like the alpha of the band paint,
     * leaves the others alone.
     */
    public static Paint createPaint(int color, float width, DashPathEffect dash) {
        Paint p = new Paint();
        p.setColor(color);
        p.setStrokeWidth(width);
        p.setPathEffect(dash);
        p.setAntiAlias(true);
        return p;
    }

    public static String thresholdExplanation(String method) {
        // A switch on a String throws NullPointerException for null. Any unknown key falls to
        // default, which returns the same text as "hrrest". The two HRR keys take their text from
        // AppUtils instead of a literal.
        switch (method) {
            case "30_hrr":
                return AppUtils.getZoneDescription(method);
            case "45_hrr":
                return AppUtils.getZoneDescription(method);
            case "50_hrr":
                return "Based on Karvonen's heart rate reserve method (1957) [Convention]. Personalizes filtering to your fitness level.";
            case "50_hrmax":
                return "Based on Edwards' five-zone model (1993) [Convention]. Provides moderate filtering - light activities won't contribute.";
            case "hrrest":
                return "Based on Banister's original formulation (1991) [Peer-reviewed]. Most sensitive - counts all daily activities.";
            default:
                return "Based on Banister's original formulation (1991) [Peer-reviewed]. Most sensitive - counts all daily activities.";
        }
    }

    /**
     * The whole title is made bold, and in the body only the bullet characters are. No third value
     * is passed to the LegendItem.
     */
    public static LegendItem subItem(String title, String bodyText) {
        SpannableString t = new SpannableString(title);
        t.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString b = new SpannableString(bodyText);
        boldBullets(b);
        return new LegendItem(t, b, null);
    }

    public static String formatTime(int h, int m) {
        // Pads both fields to two digits, e.g. (7, 5) becomes "07:05" and (22, 30) becomes
        // "22:30".
        return String.format("%02d:%02d", h, m);
    }

    /**
     * Appends the explanation of the SWC band: mean ± 0.5 × CV of the ln values
     * over the baseline window, converted back to the original unit.
     */
    public static void appendSwcBand(SpannableStringBuilder b, int days, String unitName) {
        // Dividing by 7.0 keeps the fraction before rounding up; integer division would truncate.
        // For example 28 days gives ceil(12.0) = 12, 10 days gives ceil(4.29) = 5, and 7 days
        // gives 3.
        int minValid = (int) Math.ceil(days * 3 / 7.0); // ratio from Plews et al. (2014): 3 of 7 days
        // Only the window length, the unit name and the derived minimum vary. The 0.5 multiplier
        // and the weekly minimum of 3 are written in as constants and do not come from settings.
        // The method only describes the band; nothing here computes it.
        b.append("Smallest worthwhile change (SWC) band\n")
                .append("\u2022 Baseline: the daily ").append(unitName).append(" values of the last ").append(String.valueOf(days)).append(" days, converted to their natural logarithm (ln). ")
                .append("On this log scale, equal steps mean equal percentage changes.\n")
                .append("\u2022 Day-to-day variation: the standard deviation (SD, the typical spread of values around their mean) ")
                .append("of these ln values. It is close to the coefficient of variation (CV, the SD expressed as a percentage of the mean).\n")
                .append("\u2022 SWC = ").append(String.valueOf(0.5)).append(" \u00d7 CV. Band = mean \u00b1 SWC, converted back to the original unit; shown only with at least ").append(String.valueOf(minValid)).append(" valid days in the window.\n\n")
                .append("Why a band instead of a fixed line: day-to-day variation differs between people, so ")
                .append("a change only stands out when it is larger than that person's normal variation. ")
                .append("Buchheit (2014) reviews resting HR and HRV monitoring and recommends setting the SWC ")
                .append("from the individual CV; studies used 0.5 \u00d7 CV (Le Meur et al., 2013b) ")
                .append("or 1 \u00d7 CV (Plews et al., 2012, 2013) [Convention]. ")
                .append("Le Meur et al. (2013b) followed 21 trained male triathletes for 5 weeks (13 with intensified training); ")
                .append("in those who became functionally overreached, weekly-averaged HRV rose rather than fell, ")
                .append("which is why the band has an upper and a lower edge. ")
                .append("Buchheit also notes that there is no evidence yet that a change beyond any fraction of the CV is meaningful. ")
                .append("Read the acute EWMA (dashed) against the band: a stay outside it means a change larger than ")
                .append("your usual variation, not a diagnosis. The log scale follows the use of ln RMSSD in HRV monitoring ")
                .append("(Plews et al., 2012, 2013); the baseline window and the minimum of ").append(String.valueOf(3))
                .append(" valid days per week (from Plews et al., 2014) are [App-defined].\n\n");
    }

    /**
     * Colours each zone label wherever it occurs. The labels include the square character, so a
     * plain word "Green" elsewhere in the text is not coloured.
     */
    public void highlightZones(Spannable sp) {
        String text = sp.toString();
        String[] labels = {"\u25a0 Green", "\u25a0 Yellow", "\u25a0 Red"};
        int[] colors = {greenColor, yellowColor, redColor};

        for (int k = 0; k < labels.length; k++) {
            int idx = 0;
            // Moving idx past the whole label after each hit keeps the search going forward. Each
            // occurrence gets exactly one span per label.
            while ((idx = text.indexOf(labels[k], idx)) != -1) {
                sp.setSpan(new ForegroundColorSpan(colors[k]), idx, idx + labels[k].length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                idx += labels[k].length();
            }
        }
        // Green band is also mentioned
        int idx = 0;
        // "■ Green band" starts with "■ Green", so the first loop has already coloured its start;
        // this second span extends the green over " band" as well.
        String gb = "\u25a0 Green band";
        while ((idx = text.indexOf(gb, idx)) != -1) {
            sp.setSpan(new ForegroundColorSpan(greenColor), idx, idx + gb.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            idx += gb.length();
        }
    }

    /** The zone styler of the legend's zone sections (ZoneLegend) colours a finished text here. */
    public void handleHrvTextReady(Spannable sp) {
        highlightZones(sp);
    }

    /* ---------------- HRV ---------------- */

    public LegendSection buildHrvSection() {
        SpannableString title = new SpannableString(" HEART RATE VARIABILITY (HRV)");
        // 29 is the exact length of the title string, as are the hard-coded end indices of the
        // other headers. After editing a text the index must be changed with it: an end past the
        // text makes setSpan throw, and a shorter one leaves part of the title unbolded.
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, 29, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ArrayList<LegendItem> s = new ArrayList<>();

        SpannableString h1 = new SpannableString("\u25bc WHAT IS HRV?");
        h1.setSpan(new StyleSpan(Typeface.BOLD), 0, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString b1 = new SpannableString("Heart Rate Variability measures the variation in time between consecutive heartbeats.\nHigher HRV indicates a more responsive, adaptable nervous system.\n\nThis app uses RMSSD (Root Mean Square of Successive Differences):\n\u2022 The standard time-domain HRV metric in clinical settings [Task Force, 1996]\n\u2022 Reflects parasympathetic (vagus nerve) activity\n\u2022 More suitable for daily monitoring than frequency-domain metrics [Buchheit, 2014]\n\nResearch shows HRV correlates with:\n\u2022 Recovery status [Plews et al., 2013]\n\u2022 Readiness to perform [Stanley et al., 2013]\n\u2022 Overtraining risk [Meeusen et al., 2013]");
        // Bolding is applied after the string is complete because boldBullets scans the existing
        // text and adds no characters.
        boldBullets(b1);
        s.add(new LegendItem(h1, b1, null));

        // --- DETAILS ---
        SpannableString h3 = new SpannableString("\u25bc DETAILS");
        h3.setSpan(new StyleSpan(Typeface.BOLD), 0, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // All values are read once here, so the texts and marker labels below agree within one
        // build. The comparison item further down reads the two windows again from the same store.
        SettingsStore tc = data;
        int sSH = tc.getSleepStartHour();
        int sSM = tc.getSleepStartMinute();
        int sEH = tc.getSleepEndHour();
        int sEM = tc.getSleepEndMinute();
        int acuteWk = tc.getRhrHrvAcuteWindow();
        int chroRef = tc.getRhrHrvChronicWindow();
        String recoverySourceMode = tc.getRecoveryDataSource();

        // ── Legend paints together with the shared SpannableStringBuilder ──
        // Baseline = solid, average = dashed, normal range = wide translucent stroke
        int trendC = hrvColor;
        // One colour in three styles, matching the chart lines: solid width 5 for the baseline,
        // dashed (8 on, 6 off) for the average, and width 14 for the band.
        Paint markerP = createPaint(trendC, 5f, null);
        Paint trendP  = createPaint(trendC, 5f, new DashPathEffect(new float[]{8, 6}, 0));
        Paint bandP   = createPaint(trendC, 14f, null);
        // Alpha 70 of 255 is about 27 % opacity. It is set after createPaint because that method
        // always leaves the paint opaque.
        bandP.setAlpha(70);  // light fill behind the line
        // Paint for the marker of the nightly values
        Paint markerCircleP = createPaint(trendC, 0f, null);

        // A single builder collects the whole DETAILS body, including the marker items and the SWC
        // text, so all of it shares one bullet pass at the end.
        SpannableStringBuilder dSB = new SpannableStringBuilder();
        dSB.append("Daily HRV [Convention]\n");
        dSB.append("\u2022 Arithmetic mean of valid RMSSD readings inside the sleep window.\n");
        dSB.append("\u2022 Minimum 5 readings required for a valid daily value.\n");
        dSB.append("\u2022 RMSSD is the preferred short-term time-domain HRV metric ").append("[Task Force, 1996; Plews et al., 2013; Buchheit, 2014] [Peer-reviewed].\n");
        dSB.append("\u2022 Per-sample RMSSD is either computed by the app from live BLE RR intervals, ")
                .append("or provided as already-computed RMSSD samples by your source device via Health Connect.\n");
        dSB.append("\u2022 No plausibility filter is applied beyond the ingestion bound (0\u2013200 ms) [App-defined]. ")
                .append("Live BLE readings additionally use a configurable sliding window (30\u2013300 s, default 60 s) ")
                .append("and gap detection; neither affects RMSSD provided via Health Connect.\n\n");
        // The times are shown exactly as stored; a window across midnight reads e.g. "22:30 –
        // 06:45".
        dSB.append("Sleep window: ").append(formatTime(sSH, sSM)).append(" \u2013 ").append(formatTime(sEH, sEM)).append("\n");
        // Calling equals on the literal is null-safe: an unset source mode shows "same as the
        // training device".
        dSB.append("Data source: ").append("always_all".equals(recoverySourceMode) ? "all devices combined" : "same as the training device").append("\n\n");
        dSB.append("Trend lines and normal range [Peer-reviewed]\n");

        // The flag true selects the square marker. The items follow the order of the chart layers:
        // value, baseline, average, band.
        appendMarkerItem(dSB, markerCircleP, true,  "  Nightly HRV value\n");
        appendLineItem  (dSB, markerP,       "  Baseline: centre of the normal range, " + chroRef + " nights\n");
        appendLineItem  (dSB, trendP,        "  Average of the nights of the last " + acuteWk + " days (ln RMSSD)\n");
        appendLineItem  (dSB, bandP,         "  Normal range (SWC band), " + chroRef + "-day baseline\n\n");
        dSB.append(Explanations.hrvChartCaption(acuteWk, chroRef, true)).append("\n\n");
        // The baseline window doubles as the SWC window, so a 28-night baseline states a minimum
        // of 12 valid days.
        appendSwcBand(dSB, chroRef, "RMSSD");

        dSB.append("Interpretation:\n");
        dSB.append("\u2022 Long-term increase over weeks: improving recovery capacity.\n");
        dSB.append("\u2022 Day-to-day variation: the typical error of ln RMSSD is about 12 % [Buchheit, 2014]; single-day changes of that size are normal.\n");
        dSB.append("\u2022 Consistent decrease over 7 or more days: may indicate inadequate recovery.\n");
        dSB.append("\u2022 Sudden decrease of 30\u201340 %: possible illness onset or extreme fatigue.\n\n");
        dSB.append("\u2699\ufe0f Settings: Sleep Settings, Global Settings");
        // This must follow every append, including those made by appendSwcBand; bullets added
        // later would stay regular weight.
        boldBullets(dSB);

        // Only this item and the two intensity items pass a non-null third value; the others pass
        // null.
        s.add(new LegendItem(h3, dSB, "sleep"));

        // The definitions are built from the same two windows as the text above, so both parts of
        // the legend name the same day counts.
        s.add(AppUtils.buildComparisonText(
                Explanations.hrvDefinitions(
                        tc.getRhrHrvAcuteWindow(), tc.getRhrHrvChronicWindow(), true)));

        SpannableString h4 = new SpannableString("\u25bc COMBINED WITH RHR");
        h4.setSpan(new StyleSpan(Typeface.BOLD), 0, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString b4 = new SpannableString("RHR and HRV together provide a comprehensive picture of recovery:\n\n\u2022 RHR \u2193 + HRV \u2191 : Positive adaptation\n  Cardiovascular fitness improving, recovery capacity enhanced\n  [Stanley et al., 2013] - parasympathetic reactivation after training\n\n\u2022 RHR \u2191 + HRV \u2193 : Sympathetic dominance\n  Possible accumulated fatigue, inadequate recovery, or stress\n  [Plews et al., 2013] - marker of functional overreaching\n\n\u2022 RHR stable + HRV \u2193 : Isolated parasympathetic withdrawal\n  May indicate mental stress or early fatigue without cardiovascular load\n  [Buchheit, 2014] - HRV more sensitive to non-training stressors\n\n\u2022 RHR \u2191 + HRV stable : Possible hydration issues, caffeine, or minor illness\n  [Atha, 1984] - external factors affecting baseline heart rate");
        boldBullets(b4);
        s.add(new LegendItem(h4, b4, null));

        SpannableString h6 = new SpannableString("\u25bc EVIDENCE");
        h6.setSpan(new StyleSpan(Typeface.BOLD), 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString b6 = new SpannableString("HRV standards:\n\u2022 Task Force of the European Society of Cardiology (1996). Heart rate variability: standards of measurement. European Heart Journal, 17(3), 354-381.\n  - Established RMSSD as preferred time-domain metric\n  - Defined measurement standards still used today\n\nHRV in athletes:\n\u2022 Plews, D. J., Laursen, P. B., Stanley, J., Kilding, A. E., & Buchheit, M. (2013). Training adaptation and heart rate variability in elite endurance athletes: opening the door to effective monitoring. Sports Medicine, 43(9), 773\u2013781.\n  - Review of HRV monitoring in elite endurance athletes; for the minimum of 3 valid measurements per week see Plews et al. (2014)\n  - A sustained drop of the weekly average below the individual baseline may indicate negative adaptation\n\nHRV monitoring:\n\u2022 Buchheit, M. (2014). Monitoring training status with HR measures: do all roads lead to Rome? Frontiers in Physiology, 5, 73.\n  - Practical guidelines for daily HRV monitoring\n  - HRV more sensitive to non-training stressors than RHR\n\nRecovery and readiness:\n\u2022 Stanley, J. et al. (2013). Cardiac parasympathetic reactivation following exercise: implications for training prescription. Sports Medicine, 43(12), 1259-1277.\n  - HRV reflects parasympathetic reactivation after training\n\nFactors affecting HRV:\n\u2022 Fitness level (\u2191 with training) [Sandercock et al., 2005]\n\u2022 Sleep quality (\u2193 with poor sleep) [Jackowska et al., 2012]\n\u2022 Alcohol (\u2193 acutely) [Romanowicz et al., 2011]\n\u2022 Psychological stress (\u2193) [Chandola et al., 2008]\n\nLimitations:\n\u2022 High day-to-day variability requires trend analysis\n\u2022 Affected by many non-training factors\n\u2022 Requires consistent measurement conditions");
        boldBullets(b6);
        s.add(new LegendItem(h6, b6, null));

        // Items appear in the order they were added: what HRV is, details, comparison, combination
        // with RHR, evidence.
        return new LegendSection(title, s, "Top chart only: nightly values, average and normal range");
    }

    /* ---------------- INTENSITY ---------------- */

    public LegendSection buildIntensityContent(ZoneLegend style) {
        SpannableString title = new SpannableString(" INTENSITY DISTRIBUTION");
        // 23 is the full length of the title, so the whole title is bold.
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The window label below reads e.g. "week (7 days)" or "training period (42 days)",
        // depending on which window the targets are compared over; it is reused in the caption,
        // the formula text and the PI item.
        SettingsStore tc = data;

        // Window over which the zone shares and the PI are compared with the targets
        String windowLabel = tc.isPeriodTargetWindow()
                ? "training period (" + tc.getIntensityPeriodDays() + " days)"
                : "week (" + tc.getIntensityWeekDays() + " days)";

        double tlo = tc.getPolarizedTargetLow();
        double tmo = tc.getPolarizedTargetModerate();
        double thi = tc.getPolarizedTargetHigh();
        // The targets go in as low, moderate, high. Whether classify calls this split POLARIZED
        // decides every text choice below between the PI and the overall match.
        double[] targetArr = {tlo, tmo, thi};

        // The PI is only shown when the target split itself is polarized
        boolean polarizedTarget = IntensityPattern.classify(targetArr) == IntensityPattern.POLARIZED;
        // With a 70/20/10 target the caption names the overall match; with a polarized target it
        // names the Polarization-Index.
        String topCaption = "Bottom chart: match of each zone with your target and "
                + (polarizedTarget ? "the Polarization-Index (your target is polarized)" : "the overall match")
                + ", for your " + windowLabel + ", in front of your time per zone";

        ArrayList<LegendItem> s = new ArrayList<>();

        // --- Match with the targets [App-defined] and pattern ---
        java.util.function.Consumer<Object> sf = style.styler;
        // The styler taken from the ZoneLegend is applied to this builder and to the PI builder
        // only after their last append.
        SpannableStringBuilder hSB = new SpannableStringBuilder();
        appendLineItem(hSB, createPaint(greenColor, 2f, null),
                "  Green line: match of the low zone with its target\n");
        appendLineItem(hSB, createPaint(yellowColor, 2f, null),
                "  Yellow line: match of the moderate zone\n");
        appendLineItem(hSB, createPaint(redColor, 2f, null),
                "  Red line: match of the high zone\n");
        // The triangles and circle are plain characters, not marker spans, so they take the text
        // colour.
        hSB.append("  On each point: ").append("\u25b2").append(" more time than the target, ").append("\u25bc").append(" less, ").append("\u25cf").append(" on target\n");
        appendLineItem(hSB, createPaint(primaryColor, 2f, new DashPathEffect(new float[]{5, 3}, 0)),
                "  Dashed line at the top: 100 % = on target\n");
        // The thick blue line stands for either the PI or the overall match, so its label follows
        // the same flag as the caption.
        appendLineItem(hSB, createPaint(Color.BLUE, 6f, null), polarizedTarget
                ? "  Thick blue line: Polarization-Index, because your target is polarized (see below)\n\n"
                : "  Thick blue line with dots: overall match, the mean of the three zones\n\n");
        // Locale.US and %.0f give ASCII digits with no decimals; the targets round half up, so
        // 72.5 would print as "73". %% prints a single percent sign. Default targets read "70 / 20
        // / 10 %".
        hSB.append(String.format(Locale.US,
                "What it shows: how close the zone time of your %s came to your target split %.0f / %.0f / %.0f %%. "
                        + "Your exact shares are in the day sheet (tap a day).\n\n",
                windowLabel, tlo, tmo, thi));
        hSB.append("Formula [App-defined]:\n");
        // Worked example from the text: a 5 % share against a 10 % target gives min(0.5, 2) × 100
        // = 50 %, and a 20 % share gives min(2, 0.5) × 100 = 50 % too.
        hSB.append("\u2022 zone match = min(share \u00f7 target, target \u00f7 share) \u00d7 100 %\n");
        hSB.append("\u2022 100 % = on target; 50 % = half or double the target\n");
        hSB.append("\u2022 shares and targets below 1 % count as 1 %, as Treff et al. (2019) count a moderate share of 0\n");
        hSB.append("\u2022 overall match = mean of the three zone matches\n");
        hSB.append("\u2022 Scale 0\u2013100 % on the grid lines of the bottom chart, right axis \"Match %\""
                + (polarizedTarget ? " (with a polarized target the right axis shows the PI)" : "") + ".\n\n");
        hSB.append("Why ratios: the small zones define a pattern. 5 % high time against a target of 10 % is half the target, "
                + "although only 5 percentage points apart. The Polarization-Index and the pattern rules compare the zones as ratios too. "
                + "No study grades the distance to a target \u2013 studies report the achieved shares next to the planned ones \u2013 "
                + "so this rule is the app's [App-defined].\n\n");
        hSB.append("Pattern (day sheet and summary), named by the order of the shares as Sperlich et al. (2023) did "
                + "for 175 distributions of elite athletes (89 pyramidal, 65 polarized, 8 threshold) [Peer-reviewed]:\n");
        hSB.append("\u2022 pyramidal: low > moderate > high\n");
        hSB.append("\u2022 polarized: low > high > moderate and Polarization-Index above 2.00\n");
        hSB.append("\u2022 threshold: moderate > low > high\n");
        hSB.append("\u2022 high intensity: high zone largest [App-defined]\n");
        hSB.append("\u2022 anything else: no named pattern\n\n");
        hSB.append("What is counted: time per zone, not the load (TRIMP) of the minutes. "
                + "The top chart shows the load per zone, the bottom chart the time. "
                + "Studies count time, distance or whole sessions per zone, never load; "
                + "of 175 distributions 120 were counted by heart-rate time, "
                + "and only distributions counted the same way should be compared (Sperlich et al. 2023). "
                + "The app counts heart-rate minutes from the activity threshold of your training-load "
                + "method on, so another method can give other shares. Counted by heart rate, the high-zone "
                + "share is usually smaller than in a plan that counts whole sessions "
                + "(Seiler & Kjerland 2006: 3 % instead of 17 %). "
                + "If your watch measures all day, everyday activity above the activity threshold also counts, "
                + "mostly in the low zone.\n\n");
        hSB.append("A week of easy days and two hard days is judged as a whole: each point is the match of "
                + "the window ending that day, not of the day alone, so the lines fit next to the daily "
                + "minutes as well as the 7-day hours. The window is the one you compare with your targets: "
                + "the week (plans are written per week) or the training period (closer to the studies, which "
                + "used periods of 32 days to several months). Both lengths are your choice [App-defined]; "
                + "the day sheet shows both side by side.\n\n");
        hSB.append("The targets default to the pyramidal split 70 / 20 / 10 %, one of the example splits "
                + "of Treff et al. (2019); choosing it as default is this app's choice [App-defined]. "
                + "The settings offer pyramidal, polarized, threshold and high-intensity splits or your own, "
                + "and explain what the studies found for each.\n\n");
        hSB.append("References:\n");
        hSB.append("\u2022 Seiler, K. S., & Kjerland, G. \u00d8. (2006). Quantifying training intensity distribution in elite endurance athletes: is there evidence for an \"optimal\" distribution? Scandinavian Journal of Medicine & Science in Sports, 16(1), 49\u201356.\n");
        hSB.append("\u2022 Sperlich, B., Matzka, M., & Holmberg, H.-C. (2023). The proportional distribution of training by elite endurance athletes at different intensities during different phases of the season. Frontiers in Sports and Active Living, 5, 1258585.\n");
        hSB.append("\u2022 Treff, G., Winkert, K., Sareban, M., Steinacker, J. M., & Sperlich, B. (2019). The Polarization-Index: a simple calculation to distinguish polarized from non-polarized training intensity distributions. Frontiers in Physiology, 10, 707.\n\n");
        hSB.append("\u2699\ufe0f Settings: Intensity distribution");
        // Called once the text is complete, so the styler sees every label it may colour.
        sf.accept(hSB);
        // Both intensity items take their header from ZoneLegend.header instead of building a bold
        // span here.
        s.add(new LegendItem(ZoneLegend.header("\u25bc MATCH WITH YOUR TARGET [App-defined] AND PATTERN"), hSB, "polarized"));

        // --- Polarization-Index; legend only when the target is polarized ---
        SpannableStringBuilder pSB = new SpannableStringBuilder();

        // With a polarized target the builder starts with two blue marker items; otherwise it
        // starts with a note, and the explanation after it is the same in both cases.
        if (polarizedTarget) {
            appendLineItem(pSB, createPaint(Color.BLUE, 6f, null),
                    "  Thick blue line with dots: Polarization-Index of your " + windowLabel + "\n");
            appendLineItem(pSB, createPaint(Color.BLUE, 2f, null),
                    "  Blue horizontal line: cut-off 2.00\n\n");
        } else {
            pSB.append("Not drawn now: your target split is not polarized. The PI can only tell polarized from not polarized; "
                    + "for a pyramidal, threshold or high-intensity target it would always say \"not polarized\", "
                    + "so the chart shows the match instead [App-defined].\n\n");
        }

        pSB.append("The Polarization-Index (PI) describes how the training time of a period is spread over the "
                + "three intensity zones (Treff et al., 2019). ");
        pSB.append("It is high when much time is spent in the low zone and in the high zone and little in the moderate zone.\n\n");
        pSB.append("Formula, with Z1\u2013Z3 = share of time (0\u20131) in the low, moderate and high zone over your "
                + windowLabel + ":\n");
        // Worked example: 75 / 8 / 17 % gives 0.75 / 0.08 × 0.17 × 100 = 159.4, and log10 of that
        // is about 2.20.
        pSB.append("\u2022 PI = log10(Z1 / Z2 \u00d7 Z3 \u00d7 100)\n");
        // With no moderate time, 80 / 0 / 20 % gives 0.8 / 0.01 × 0.19 × 100 = 1520, and log10 of
        // that is about 3.18; this is the value quoted later in the limits.
        pSB.append("\u2022 Z2 = 0: PI = log10(Z1 / 0.01 \u00d7 (Z3 \u2212 0.01) \u00d7 100)\n");
        pSB.append("\u2022 Z3 = 0: PI = 0; Z3 > Z1: no value (not defined)\n");
        // The 3.39 cap follows from the formula: with 1 % moderate, Z1 + Z3 = 0.99, the product is
        // largest at 0.495 each, giving 0.245 / 0.01 × 100 = 2450, whose log10 is about 3.39.
        pSB.append("\u2022 Unit: a.U. (arbitrary units). Scale in the chart: 0\u20133. Above 3 needs less than about 2 % "
                + "moderate time; with at least 1 % moderate time the PI cannot exceed 3.39. Higher values are drawn at "
                + "the top edge, negative ones (very little high time) at 0.\n\n");
        pSB.append("Reading:\n");
        pSB.append("\u2022 PI > 2.00: polarized distribution; higher values mean stronger polarization.\n");
        pSB.append("\u2022 PI \u2264 2.00: not polarized. Values between 0 and 2.00 do not grade \"more or less polarized\" (Treff et al., 2019).\n");
        // PI > 2 means Z1 / Z2 × Z3 × 100 > 100, that is Z2 < Z1 × Z3. At 80 % low, with high = 20
        // − moderate, moderate < 0.8 × (20 − moderate) gives moderate < 8.89 %.
        pSB.append("\u2022 Above 2.00 requires: moderate share < low share \u00d7 high share (for example at 80 % low time "
                + "less than 8.9 % moderate).\n\n");
        pSB.append("Limits:\n");
        // The second pair of numbers checks out with the formula: 0.91 / 0.06 × 0.03 × 100 = 45.5,
        // and log10 of that is about 1.66.
        pSB.append("\u2022 ").append("Counted by heart-rate minutes the Polarization-Index often stays at or below "
                + "2.00 even when the plan is polarized: the shares Seiler & Kjerland (2006) report for the same "
                + "32 days give 2.20 counted by sessions (75 / 8 / 17 %) and 1.66 counted by heart-rate minutes "
                + "(91 / 6 / 3 %).").append('\n');
        pSB.append("\u2022 Treff et al. (2019) proposed the index in a hypothesis paper and applied it to published training periods (for example 80-0-20 % gives 3.18); ");
        pSB.append("it says nothing about whether a distribution improves performance.\n");
        pSB.append("\u2022 It is calculated over the window you compare with your targets, the week or the training period "
                + "(Intensity distribution settings) [App-defined]; Treff et al. name no window, and a single day is not "
                + "a training period, so there is no daily value.\n");
        pSB.append("\u2022 It depends on the zone boundaries; measured thresholds make it more meaningful.\n\n");
        pSB.append("Reference:\n");
        pSB.append("\u2022 Treff, G., Winkert, K., Sareban, M., Steinacker, J. M., & Sperlich, B. (2019). The Polarization-Index: a simple calculation to distinguish polarized from non-polarized training intensity distributions. Frontiers in Physiology, 10, 707.\n\n");
        pSB.append("\u2699\ufe0f Settings: Intensity distribution (targets)");
        // The same styler as for the match item, again applied after the last append.
        sf.accept(pSB);
        s.add(new LegendItem(ZoneLegend.header("\u25bc POLARIZATION-INDEX [Peer-reviewed]"), pSB, "polarized"));

        // The period definitions get both window lengths, the window choice and whether thresholds
        // are manual, so this item matches the window named in the texts above.
        s.add(AppUtils.buildComparisonText(
                Explanations.periodDefinitions(
                        tc.getIntensityWeekDays(), tc.getIntensityPeriodDays(),
                        tc.isPeriodTargetWindow(), tc.hasManualThresholds())));

        // The section's caption is the polarized-or-match caption built near the top, so the
        // caption and the items always agree on what the blue line shows.
        return new LegendSection(title, s, topCaption);
    }
}
