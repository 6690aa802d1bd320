/*
 * Turns the current chart settings and profile values into a list of legend sections. Each section
 * is a bold header plus items whose titles and bodies are styled Android text. buildSections
 * drives the whole flow: it reads the scoring method from the ChartSettings argument and pulls
 * heart-rate, fitness, window and target values from the SettingsManager. It splices those values
 * into fixed explanatory text, then styles each body with applyBulletBold and, for zone legends,
 * colorizeZones. The constructor resolves the zone colors once from the activity, and every build
 * reuses them. Sections are appended in a fixed order, and the PAI training-load branch may write
 * a clamped calibration value back into settings.
 */
package chart;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.text.DecimalFormat;
import java.util.ArrayList;

import app.data.ChartSettings;
import app.log.AppLogger;
import app.profile.SettingsManager;
import app.ui.ColorResolver;
import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;

/**
 * Helper class for generating chart legend data.
 */
public final class LegendHelper {
    /**
     * Every value shown in the legend is read from this object during each buildSections call, not
     * cached here. Two builds separated by a settings change therefore produce different text.
     */
    public final SettingsManager settings;
    /**
     * DecimalFormat built from a bare pattern takes its separators from the default locale, so a
     * device set to a comma-decimal locale renders 2.5 through twoDecimalFormat as "2,50". These
     * instances are not synchronized, so the helper carries that limit: one LegendHelper should
     * format on one thread at a time. With the default HALF_EVEN rounding this integer pattern
     * turns 82.5 into "82" and 83.5 into "84".
     */
    public final DecimalFormat integerFormat = new DecimalFormat("#0");
    /**
     * Always prints two fraction digits and at least one integer digit, e.g. 0.86 becomes "0.86",
     * 2.5 becomes "2.50" and 0.3 becomes "0.30".
     */
    public final DecimalFormat twoDecimalFormat = new DecimalFormat("#0.00");
    /**
     * Used for EWMA smoothing factors and the LT-TRIMP β, where two digits would hide the
     * difference: a 28-day window gives 2/29 = 0.06896..., printed as "0.069", and a 7-day window
     * gives 0.25, printed as "0.250".
     */
    public final DecimalFormat threeDecimalFormat = new DecimalFormat("#0.000");

    // Colors for zone indicators
    public final int greenColor;
    /**
     * The three zone colors are resolved once in the constructor and kept as plain ARGB ints, so
     * every span colorizeZones creates uses the values that held when this helper was built.
     */
    public final int yellowColor;
    public final int redColor;

    /**
     * Create a LegendHelper with color resolution from the activity's theme.
     */
    public LegendHelper(MainActivity activity, SettingsManager settings) {
        // The activity is only used here to resolve colors and is not stored, so the helper keeps
        // no reference to it after construction. The settings reference is kept and queried on
        // every build.
        this.settings = settings;
        this.greenColor = ColorResolver.resolve(activity, R.color.app_low_zone_color);
        this.yellowColor = ColorResolver.resolve(activity, R.color.app_moderate_zone_color);
        this.redColor = ColorResolver.resolve(activity, R.color.app_high_zone_color);
        // Resolved but not used by this class
        ColorResolver.resolve(activity, R.color.app_rhr_color);
        ColorResolver.resolve(activity, R.color.app_sleep_window_color);
    }

    /**
     * Apply bold to every bullet character in the text.
     */
    public static void applyBulletBold(SpannableString text) {
        // Works on a String snapshot of the spannable; setSpan only attaches styling and never
        // changes characters, so indices found in the snapshot stay valid for the spannable. Empty
        // text produces no spans. For "• a\n• b" the loop bolds the ranges 0–1 and 4–5 and then
        // stops when indexOf returns -1.
        String fullText = text.toString();
        int pos = 0;
        final String bulletChar = "•";

        // Find all bullet characters and make them bold
        while (true) {
            // Each search starts just past the previous bullet, so every bullet gets exactly one
            // bold span and the scan ends after at most one pass over the text.
            int bulletIndex = fullText.indexOf(bulletChar, pos);
            if (bulletIndex == -1) {
                break;
            }
            text.setSpan(
                    new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    bulletIndex,
                    bulletIndex + bulletChar.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Advancing by the bullet's length rather than leaving pos at bulletIndex is what lets
            // the loop terminate; searching again from the same index would find the same bullet
            // forever.
            pos = bulletIndex + bulletChar.length();
        }
    }

    /**
     * Format time components as HH:MM.
     */
    public static String formatTime(int hour, int minute) {
        // Zero-pads both parts to at least two digits, so (7, 5) becomes "07:05". Values are not
        // range-checked: (25, 70) yields "25:70". String.format without an explicit Locale uses
        // the default locale, which also governs the digits printed.
        return String.format("%02d:%02d", hour, minute);
    }

    /**
     * Get label for heart rate threshold method.
     */
    public static String heartRateLabel(String method) {
        // Recognises the three threshold keys "hrrest", "50_hrmax" and "50_hrr"; any other
        // non-null key falls back to the resting-HR label. Java's switch on a String throws
        // NullPointerException for null, so callers must pass a non-null key.
        return switch (method) {
            case "hrrest" -> "Resting HR";
            case "50_hrmax" -> "50% of HRmax";
            case "50_hrr" -> "50% of HRR";
            default -> "Resting HR";
        };
    }

    /**
     * Get description for heart rate threshold method.
     */
    public static String heartRateDescription(String method) {
        // Uses the same three keys and the same fallback as heartRateLabel, so a label and its
        // description always describe the same threshold for a given key. A null key throws
        // NullPointerException here too.
        return switch (method) {
            case "hrrest" -> "Based on Banister's original formulation (1991). Most sensitive - counts all daily activities.";
            case "50_hrmax" -> "Based on Edwards' five-zone model (1993). Provides moderate filtering - light activities won't contribute.";
            case "50_hrr" -> "Based on Karvonen's heart rate reserve method (1957). Personalizes filtering to your fitness level.";
            default -> "Based on Banister's original formulation (1991). Most sensitive - counts all daily activities.";
        };
    }

    /**
     * Colorize ■ Green, ■ Yellow, ■ Red labels with appropriate zone colors.
     */
    public void colorizeZones(SpannableString text) {
        // Runs four independent passes over one String snapshot, one per label, and resets
        // searchStart to 0 before each pass so every pass scans the whole text. Only the exact
        // labels "■ Green", "■ Yellow", "■ Red" and "■ Green band" are matched; text like "■ Above
        // 1.3" or a bare "Green/Yellow/Red" gets no color. Text without any of these labels is
        // returned unstyled.
        String textStr = text.toString();
        int searchStart = 0;

        int index;
        // Find "■ Green" and color it green
        while ((index = textStr.indexOf("■ Green", searchStart)) != -1) {
            text.setSpan(
                    new ForegroundColorSpan(greenColor),
                    index,
                    index + "■ Green".length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Moving past the whole match keeps the loop finite and stops one label from being
            // counted twice.
            searchStart = index + "■ Green".length();
        }

        // Find "■ Yellow" and color it yellow
        searchStart = 0;
        while ((index = textStr.indexOf("■ Yellow", searchStart)) != -1) {
            text.setSpan(
                    new ForegroundColorSpan(yellowColor),
                    index,
                    index + "■ Yellow".length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            searchStart = index + "■ Yellow".length();
        }

        // Find "■ Red" and color it red (the span also covers the following character)
        searchStart = 0;
        while ((index = textStr.indexOf("■ Red", searchStart)) != -1) {
            text.setSpan(
                    new ForegroundColorSpan(redColor),
                    index,
                    index + 6,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            searchStart = index + 6;
        }

        // Also handle "■ Green band" in ACWR legend
        searchStart = 0;
        // Any "■ Green band" was already colored by the first pass, because it begins with "■
        // Green". This pass adds a second green span that extends over the word " band", so the
        // whole phrase ends up green.
        while ((index = textStr.indexOf("■ Green band", searchStart)) != -1) {
            text.setSpan(
                    new ForegroundColorSpan(greenColor),
                    index,
                    index + "■ Green band".length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            searchStart = index + "■ Green band".length();
        }
    }

    /**
     * Build the list of legend sections based on current chart settings.
     */
    public ArrayList<LegendSection> buildSections(ChartSettings chartSettings) {
        // Always returns at least the method section first, then appends, in this order and only
        // when their flags are set: training load, rolling 7-day load, ACWR, resting heart rate
        // and heart rate variability. The result holds between one and six sections. A new list is
        // built on every call, and the caller owns it.
        ArrayList<LegendSection> sections = new ArrayList<>();
        // Methods 1–4 select LT-TRIMP, Banister TRIMP, iTRIMP and PAI. Any other value yields the
        // generic "TRIMP" header and leaves the method-specific items null.
        int method = chartSettings.method;

        // Section 1: TRIMP Method
        String methodName = switch (method) {
            case 1 -> "LT-TRIMP";
            case 2 -> "BANISTER TRIMP";
            case 3 -> "ITRIMP";
            case 4 -> "PAI";
            default -> "TRIMP";
        };
        // For method 3 the header reads "■■ ACTIVE TRIMP METHOD: ITRIMP", and the bold span below
        // covers it entirely because its end is computed from the string's length.
        String trimpMethodHeader = "■■ ACTIVE TRIMP METHOD: " + methodName;
        SpannableString trimpTitle = new SpannableString(trimpMethodHeader);
        trimpTitle.setSpan(
                new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                0,
                trimpMethodHeader.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ArrayList<LegendItem> trimpItems = new ArrayList<>();

        // Formula & Parameters
        SpannableString formulaTitle = new SpannableString("▼ FORMULA & PARAMETERS");
        // The span end is a hard-coded 22, the length of "▼ FORMULA & PARAMETERS". The other item
        // titles in this method follow the same pattern with their own literal lengths. If the
        // title text changes, the number must change with it: a shorter title makes setSpan throw
        // IndexOutOfBoundsException, and a longer one is only partly bold.
        formulaTitle.setSpan(
                new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                0,
                22,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String formulaBody;
        // Get current parameter values
        int hrrest = settings.getRestingHeartRate();
        int hrmax = settings.getHrMax();
        String gender = settings.getGender();
        // The comparison is written literal-first, so a null or unrecognised gender counts as not
        // female and selects the 0.64 coefficient.
        boolean isFemale = "female".equals(gender);

        // Get threshold info for current method being viewed
        String methodThreshold;
        // Each method reads its threshold key from a differently numbered getter: LT-TRIMP from
        // getTrimpThresholdMethod3, Banister from Method1, iTRIMP from Method2 and PAI from
        // Method4. Unknown methods get "hrrest" without consulting settings.
        methodThreshold =
                switch (method) {
                    case 1 -> settings.getTrimpThresholdMethod3();
                    case 2 -> settings.getTrimpThresholdMethod1();
                    case 3 -> settings.getTrimpThresholdMethod2();
                    case 4 -> settings.getTrimpThresholdMethod4();
                    default -> "hrrest";
                };
        int thresholdHr;
        // The default label sits directly above the "hrrest" case with no break between them, so
        // any unrecognised key falls through to the resting-HR value. The switch needs a non-null
        // string, because a null key throws NullPointerException.
        switch (methodThreshold) {
            default:
            case "hrrest":
                thresholdHr = hrrest;
                break;
            case "50_hrmax":
                // With HRmax 190, 190 × 0.50 = 95.0, which rounds to a threshold of 95 bpm. With
                // HRmax 191, 95.5 rounds up to 96.
                thresholdHr = (int) Math.round(hrmax * 0.50);
                break;
            case "50_hrr":
                // This is the Karvonen form: with HRrest 60 and HRmax 190, the reserve is 130,
                // half of it is 65, and the threshold is 60 + 65 = 125 bpm.
                thresholdHr = hrrest + (int) Math.round((hrmax - hrrest) * 0.50);
                break;
        }

        // The lactate-threshold heart rate comes back as a double and is rounded to a whole bpm
        // before the zone cut-offs are derived from it.
        int lt = (int) Math.round(settings.getHrLt());
        // The cut-offs truncate rather than round. LT 160 gives 136 and 168, but LT 157 gives
        // 133.45, which becomes 133, and 164.85, which becomes 164. Moving to Math.round would
        // shift the displayed boundaries by one bpm for many thresholds.
        int zone1High = (int) (lt * 0.85);
        int zone2High = (int) (lt * 1.05);
        // For LT 160 this reads "Low: <136 bpm, Moderate: 136-168 bpm, High: >168 bpm". The same
        // string is reused unchanged by all four method texts.
        String sharedZoneInfo = "Low: <" + zone1High + " bpm, Moderate: " + zone1High + "-" + zone2High + " bpm, High: >" + zone2High + " bpm";

        switch (method) {
            // The LT-TRIMP text substitutes the live HRrest, LT and HRmax into both formula
            // branches. β is printed with three decimals because its values are small, for example
            // 0.085. Its sexFactor uses the same 0.86/0.64 choice as the Banister a coefficient.
            case 1: // LT-TRIMP
                formulaBody =
                        "For HR ≤ LT (" + lt + " bpm):\n"
                                + "TRIMP = 0.5 × (HR - "
                                + hrrest
                                + ") / ("
                                + lt
                                + " - "
                                + hrrest
                                + ")\n\n"
                                + "For HR > LT:\n"
                                + "TRIMP = 0.5 + sexFactor × ((HR - "
                                + lt
                                + ")/("
                                + hrmax
                                + " - "
                                + lt
                                + ")) × exp(β × ((HR - "
                                + lt
                                + ")/("
                                + hrmax
                                + " - "
                                + lt
                                + ")))\n\n"
                                + "Current values:\n"
                                + "• HRrest: "
                                + hrrest
                                + " bpm\n"
                                + "• HRmax: "
                                + hrmax
                                + " bpm\n"
                                + "• LT: "
                                + lt
                                + " bpm (estimated from fitness level)\n"
                                + "• β coefficient: "
                                + threeDecimalFormat.format(settings.getChengBeta())
                                + "\n"
                                + "• sexFactor: "
                                + (isFemale ? "0.86" : "0.64")
                                + "\n\n"
                                + "The 0.5 factor ensures continuity at LT — both formulas yield 0.5 at HR = LT.\n\n"
                                + "Scoring threshold: "
                                + thresholdHr
                                + " bpm ("
                                + heartRateLabel(methodThreshold)
                                + ")\n"
                                + "• "
                                + heartRateDescription(methodThreshold)
                                + "\n\n"
                                + "Zone boundaries (based on lactate threshold):\n"
                                + "• "
                                + sharedZoneInfo
                                + "\n\n"
                                + "Note: The 85% and 105% boundaries are estimates based on Gaesser & Poole (1986). "
                                + "Individual thresholds may vary.";
                break;
            case 2: // Banister TRIMP
                // The a coefficient is decided purely by the isFemale flag above, while b comes
                // from settings. Both print with two decimals, so 0.64 shows as "0.64".
                double banisterA = isFemale ? 0.86 : 0.64;
                double banisterB = settings.getBanisterB();
                // Unlike the LT-TRIMP and PAI texts, the Banister text also shows the global RHR
                // and HRmax mode strings beside each value, exactly as settings returns them.
                formulaBody =
                        "TRIMP = duration × HRr × a × e^(b × HRr)\n"
                                + "where HRr = (HR - "
                                + hrrest
                                + ") / ("
                                + hrmax
                                + " - "
                                + hrrest
                                + ")\n\n"
                                + "Current values:\n"
                                + "• HRrest: "
                                + hrrest
                                + " bpm ("
                                + settings.getGlobalRhrMode()
                                + ")\n"
                                + "• HRmax: "
                                + hrmax
                                + " bpm ("
                                + settings.getGlobalHrmaxMode()
                                + ")\n"
                                + "• a coefficient: "
                                + twoDecimalFormat.format(banisterA)
                                + " ("
                                + (isFemale ? "female" : "male")
                                + ") [Morton et al., 1990]\n"
                                + "• b coefficient: "
                                + twoDecimalFormat.format(banisterB)
                                + " (current setting)\n\n"
                                + "Scoring threshold: "
                                + thresholdHr
                                + " bpm ("
                                + heartRateLabel(methodThreshold)
                                + ")\n"
                                + "• "
                                + heartRateDescription(methodThreshold)
                                + "\n\n"
                                + "Zone boundaries (based on lactate threshold):\n"
                                + "• "
                                + sharedZoneInfo
                                + "\n\n"
                                + "Note: These zones are based on lactate threshold (LT), which is estimated from your fitness level. "
                                + "With training, LT shifts to a higher percentage of HRmax.\n\n"
                                + "Alternative thresholds you could choose:\n"
                                + "• 50% HRmax: Based on Edwards' five-zone model (1993)\n"
                                + "  - Provides moderate filtering, isolates training sessions\n"
                                + "• 50% HRR: Based on Karvonen's heart rate reserve method (1957)\n"
                                + "  - Personalizes threshold to your fitness level\n"
                                + "  - ACSM guidelines: 40-50% HRR for low-intensity training [Garber et al., 2011]";
                break;
            case 3: // ITRIMP
                // The iTRIMP b is read from settings as is and printed with two decimals. The
                // "Validated range: 1.5-4.0" line is fixed text and does not check this value.
                double itrimpB = settings.getItrimpB();
                formulaBody =
                        "iTRIMP = duration × HRr × e^(b × HRr)\n"
                                + "where HRr = (HR - "
                                + hrrest
                                + ") / ("
                                + hrmax
                                + " - "
                                + hrrest
                                + ")\n\n"
                                + "Current values:\n"
                                + "• HRrest: "
                                + hrrest
                                + " bpm ("
                                + settings.getGlobalRhrMode()
                                + ")\n"
                                + "• HRmax: "
                                + hrmax
                                + " bpm ("
                                + settings.getGlobalHrmaxMode()
                                + ")\n"
                                + "• b coefficient: "
                                + twoDecimalFormat.format(itrimpB)
                                + " (individualized)\n"
                                + "• Validated range: 1.5-4.0 [Stagno et al., 2007]\n\n"
                                + "Scoring threshold: "
                                + thresholdHr
                                + " bpm ("
                                + heartRateLabel(methodThreshold)
                                + ")\n"
                                + "• "
                                + heartRateDescription(methodThreshold)
                                + "\n\n"
                                + "Zone boundaries (based on lactate threshold):\n"
                                + "• "
                                + sharedZoneInfo
                                + "\n\n"
                                + "Note: These zones are based on lactate threshold (LT), which is estimated from your fitness level. "
                                + "With training, LT shifts to a higher percentage of HRmax.\n\n"
                                + "Alternative thresholds you could choose:\n"
                                + "• 50% HRmax: Based on Edwards' five-zone model (1993)\n"
                                + "• 50% HRR: Based on Karvonen's heart rate reserve method (1957)";
                break;
            case 4: // PAI
                // Only "banister" and "itrimp" are recognised. Any other value, including null
                // because the comparison is literal-first, selects LT-TRIMP and its calibration
                // getter.
                String paiMethod = settings.getPaiMethod();
                String baseMethodName;
                double calibrationFactor;

                if ("banister".equals(paiMethod)) {
                    baseMethodName = "Banister";
                    calibrationFactor = settings.getPaiCalibrationBanister();
                } else if ("itrimp".equals(paiMethod)) {
                    baseMethodName = "iTRIMP";
                    calibrationFactor = settings.getPaiCalibrationItrimp();
                } else {
                    baseMethodName = "LT-TRIMP";
                    calibrationFactor = settings.getPaiCalibrationLttrimp();
                }

                // The body shows the per-base calibration factor read just above. This factor is
                // not the "pai_calibration" value that the training-load section clamps and
                // displays.
                formulaBody =
                        "PAI = baseTRIMP × calibration × 100\n\n"
                                + "Current values:\n"
                                + "• Base method: "
                                + baseMethodName
                                + "\n"
                                + "• Calibration factor: "
                                + twoDecimalFormat.format(calibrationFactor)
                                + "\n"
                                + "• HRrest: "
                                + hrrest
                                + " bpm\n"
                                + "• HRmax: "
                                + hrmax
                                + " bpm\n\n"
                                + "Scoring threshold: "
                                + thresholdHr
                                + " bpm ("
                                + heartRateLabel(methodThreshold)
                                + ")\n"
                                + "• Independent from base method threshold\n"
                                + "• "
                                + heartRateDescription(methodThreshold)
                                + "\n\n"
                                + "Zone boundaries (based on lactate threshold):\n"
                                + "• "
                                + sharedZoneInfo
                                + "\n\n"
                                + "Note: PAI uses the same zone definitions as the base method. "
                                + "The calibration factor scales the base TRIMP to a 0-100 scale.";
                break;
            default:
                // Leaving the body null for unknown methods is what signals the next block to skip
                // building a formula item.
                formulaBody = null;
                break;
        }

        // Unknown methods add a null entry
        LegendItem formulaItem = null;
        // Methods outside 1–4 leave all four method-specific bodies null. In that case trimpItems
        // ends up as four null entries followed by the fitness item, and anything that renders
        // these items must tolerate nulls.
        if (formulaBody != null) {
            SpannableString formulaItemName = new SpannableString(formulaBody);
            applyBulletBold(formulaItemName);
            formulaItem = new LegendItem(formulaTitle, formulaItemName, null);
        }
        trimpItems.add(formulaItem);

        // What Your Scores Mean
        SpannableString meansTitle = new SpannableString("▼ WHAT YOUR SCORES MEAN");
        meansTitle.setSpan(
                new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                0,
                23,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String meansBody;
        // This switch has the same shape as the formula switch. The default case has no break, but
        // it is the last label, so nothing follows it.
        switch (method) {
            case 1:
                meansBody =
                        "• Uses lactate threshold (LT) as physiological breakpoint\n"
                                + "• Linear below LT (aerobic dominance), exponential above LT (increasing anaerobic contribution)\n"
                                + "• May better reflect the transition between energy systems than continuous curves\n"
                                + "• LT estimated from fitness level (63% untrained → 88% elite of HRmax)\n"
                                + "• β coefficient (0.04-0.11) controls steepness above LT; higher β = steeper lactate rise\n"
                                + "• Particularly relevant for endurance athletes where LT is a key training marker";
                break;
            case 2:
                meansBody =
                        "• Higher scores = greater cardiovascular stress\n"
                                + "• Exponential weighting gives more credit to high-intensity efforts\n"
                                + "• Valid for tracking training progression in endurance sports\n"
                                + "• Compare with RHR/HRV to assess recovery needs\n"
                                + "• Trends over weeks/months reflect fitness changes";
                break;
            case 3:
                meansBody =
                        "• Individualized b coefficient reflects your lactate profile [Stagno et al., 2007]\n"
                                + "• Higher b values = steeper lactate response curve (b=3.5-4.0 = power/sprint athletes)\n"
                                + "• Lower b values = more gradual lactate rise (b=1.5-2.5 = endurance athletes)\n"
                                + "• Better reflects individual physiology than fixed coefficients\n"
                                + "• Validated in team sports (soccer, rugby)\n"
                                + "• Fitness-based default (1.5 → 4.0) is a heuristic; true individualization requires lactate testing";
                break;
            case 4:
                meansBody =
                        "• Only training load metric with quantified health outcomes\n"
                                + "• 100 PAI/week associated with significant mortality risk reduction\n"
                                + "• Rewards intensity: higher heart rate = faster points\n"
                                + "• 7-day expiration encourages consistency over sporadic exercise\n"
                                + "• Validated in general population, not just athletes";
                break;
            default:
                meansBody = null;
        }

        LegendItem meansItem = null;
        if (meansBody != null) {
            SpannableString meansBodyItem = new SpannableString(meansBody);
            applyBulletBold(meansBodyItem);
            meansItem = new LegendItem(meansTitle, meansBodyItem, null);
        }
        trimpItems.add(meansItem);

        // Evidence & Validation
        SpannableString evidenceTitle = new SpannableString("▼ EVIDENCE & VALIDATION");
        evidenceTitle.setSpan(
                new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                0,
                23,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // This local, together with evidenceTitle and evidenceItem, is reassigned later by the RHR
        // and HRV sections. That is safe for the entry already added here, because each
        // reassignment builds a brand-new object.
        String evidenceBody;
        switch (method) {
            case 1:
                evidenceBody =
                        "Theoretical foundation:\n"
                                + "• Cheng, B. et al. (1992). A new approach for the determination of the individual anaerobic threshold. "
                                + "International Journal of Sports Medicine, 13(5), 354-361.\n"
                                + "  - Developed LT breakpoint concept used in this formula\n\n"
                                + "LT-TRIMP synthesis:\n"
                                + "• This implementation combines Cheng's LT breakpoint with Banister's exponential weighting\n"
                                + "• Linear below LT (based on Mader et al., 1976 lactate kinetics)\n"
                                + "• Exponential above LT (based on Morton et al., 1990)";
                break;
            case 2:
                evidenceBody =
                        "Original validation:\n"
                                + "• Banister, E. W. (1991). Modeling elite athletic performance. In: Physiological Testing of the High-Performance Athlete, pp. 403-424.\n"
                                + "  - Study in elite runners (n=8) showed TRIMP correlated with performance changes (r=0.78)\n\n"
                                + "Sex-specific coefficients:\n"
                                + "• Morton, R. H. et al. (1990). Modeling human performance in running. "
                                + "Journal of Applied Physiology, 69(3), 1171-1177.\n"
                                + "  - Derived from empirical running performance data\n"
                                + "  - Females show different HR response at same relative intensity";
                break;
            case 3:
                evidenceBody =
                        "Original development:\n"
                                + "• Stagno, K. M. et al. (2007). A modified TRIMP to quantify the in-season training load of elite soccer players. "
                                + "Journal of Sports Sciences, 25(6), 629-634.\n"
                                + "  - Study in elite youth soccer players (n=16) over competitive season\n"
                                + "  - iTRIMP correlated with changes in velocity at 2mmol/L lactate (r=0.67; p=0.04)\n"
                                + "  - Validated b coefficient range: 1.5-4.0\n\n"
                                + "Validation in other sports:\n"
                                + "• Akubat, I. et al. (2012). Methods of monitoring the training and match load... "
                                + "Journal of Sports Sciences, 30(14), 1473-1480.\n"
                                + "  - iTRIMP better reflected fitness changes than session-RPE";
                break;
            case 4:
                evidenceBody =
                        "HUNT Study validation:\n"
                                + "• Nes, B. M. et al. (2013). Personal Activity Intelligence (PAI): A new algorithm for monitoring physical activity. "
                                + "HUNT Study, n=39,298, 26.2 years follow-up.\n"
                                + "  - 38% reduced CVD mortality risk with 100 PAI/week\n"
                                + "  - 46% reduced all-cause mortality risk\n\n"
                                + "Clinical validation:\n"
                                + "• Kieffer, S. K. et al. (2021). Personal Activity Intelligence and mortality in patients with cardiovascular disease. "
                                + "The Lancet Regional Health - Europe, 8, 100162.\n"
                                + "  - Benefits persist in CVD patients (n=2,847)\n\n"
                                + "• Kieffer, S. K. et al. (2021). Personal Activity Intelligence and body weight. "
                                + "The Lancet Regional Health - Europe, 9, 100186.\n"
                                + "  - 50 PAI/week provides 60% of cardiovascular benefits";
                break;
            default:
                evidenceBody = null;
                break;
        }

        LegendItem evidenceItem = null;
        if (evidenceBody != null) {
            SpannableString evidenceBodyItem = new SpannableString(evidenceBody);
            applyBulletBold(evidenceBodyItem);
            evidenceItem = new LegendItem(evidenceTitle, evidenceBodyItem, null);
        }
        trimpItems.add(evidenceItem);

        // Limitations
        SpannableString limitationsTitle = new SpannableString("▼ LIMITATIONS");
        limitationsTitle.setSpan(
                new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                0,
                13,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String limitationsBody;
        // The LIMITATIONS title's span end of 13 matches its literal length. The body again stays
        // null for unknown methods and becomes a null entry.
        switch (method) {
            case 1:
                limitationsBody =
                        "• LT estimated from fitness level (63% untrained → 88% elite of HRmax), not measured\n"
                                + "• β coefficient (0.04-0.11) controls exponential steepness; fitness-based default is heuristic\n"
                                + "• The formula structure was designed for this app - no direct validation studies exist for this specific implementation\n"
                                + "• 85%/105% LT boundaries are estimates from Gaesser & Poole (1986); individual thresholds vary\n"
                                + "• Requires accurate HRmax and HRrest — errors propagate\n"
                                + "• True individualization requires lactate testing for LT and β";
                break;
            case 2:
                limitationsBody =
                        "• Fixed sex-specific coefficients may not fit all individuals\n"
                                + "• Primarily validated in endurance sports (running, cycling, rowing)\n"
                                + "• Requires accurate HRmax and HRrest - errors propagate\n"
                                + "• No breakpoint - may overestimate low-intensity contributions\n"
                                + "• Doesn't account for non-HR factors (muscle damage, psychological stress)";
                break;
            case 3:
                limitationsBody =
                        "• Requires lactate testing for true individualization\n"
                                + "• Fitness-based default in this app is an estimate\n"
                                + "• Most validated in team sports, less in endurance\n"
                                + "• b coefficient estimation from fitness level not validated\n"
                                + "• Still requires accurate HRmax and HRrest";
                break;
            case 4:
                limitationsBody =
                        "• This is NOT an official implementation of the commercial PAI algorithm\n"
                                + "• Official PAI is a patented, commercially licensed technology\n"
                                + "• Values will differ from official PAI devices\n"
                                + "• 7-day simple sum may not reflect physiological adaptation as well as EWMA\n"
                                + "• Calibration factor may need individual adjustment\n"
                                + "• Most validated in Nordic populations";
                break;
            default:
                limitationsBody = null;
                break;
        }

        LegendItem limitationsItem = null;
        if (limitationsBody != null) {
            SpannableString limitationsBodyItem = new SpannableString(limitationsBody);
            applyBulletBold(limitationsBodyItem);
            limitationsItem = new LegendItem(limitationsTitle, limitationsBodyItem, null);
        }
        trimpItems.add(limitationsItem);

        // How This Implementation Works (only for PAI)
        if (method == 4) {
            // This item exists only for PAI, so the PAI list has six entries rather than five. It
            // is inserted after the limitations item and before the fitness item, and it carries
            // the key "pai".
            SpannableString implementationTitle = new SpannableString("▼ HOW THIS IMPLEMENTATION WORKS");
            implementationTitle.setSpan(
                    new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    0,
                    31,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            String implementationBody =
                    "The official PAI algorithm is proprietary and its exact calculation is not publicly documented.\n"
                            + "Analysis of commercial implementations shows behavior that does not precisely match either a\n"
                            + "simple 7-day sum or a pure EWMA.\n\n"
                            + "This app uses a 7-day Exponentially Weighted Moving Average (EWMA):\n"
                            + "• Formula: EWMA = (today's load × λ) + (yesterday's EWMA × (1-λ)) with λ = 0.25\n"
                            + "• Gives greater weight to recent training, older days decay gradually\n"
                            + "• No abrupt \"cliff edge\" when points expire\n\n"
                            + "Why we chose EWMA:\n"
                            + "• Research shows EWMA more sensitive for detecting meaningful changes in training load\n"
                            + "  compared to simple rolling averages [Murray et al., 2017]\n"
                            + "• Better reflects physiological reality where recent training matters more\n"
                            + "• Validated in sports science for injury risk prediction\n\n"
                            + "What this means for your scores:\n"
                            + "• Your PAI values will differ from commercial implementations\n"
                            + "• This is expected and intentional - we prioritize scientific validity\n"
                            + "• Focus on your trends relative to your own baseline, not absolute numbers\n"
                            + "• The 100 PAI target still represents the evidence-based health outcome\n\n"
                            + "⚙️ Settings: PAI Settings";
            SpannableString implementationBodyItem = new SpannableString(implementationBody);
            applyBulletBold(implementationBodyItem);
            LegendItem implementationItem = new LegendItem(implementationTitle, implementationBodyItem, "pai");
            trimpItems.add(implementationItem);
        }

        // How Fitness Level Affects Calculations
        SpannableString fitnessTitle = new SpannableString("▼ HOW FITNESS LEVEL AFFECTS CALCULATIONS");
        // 40 is the exact length of "▼ HOW FITNESS LEVEL AFFECTS CALCULATIONS". Editing the title
        // needs the same change here.
        fitnessTitle.setSpan(
                new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                0,
                40,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Get current fitness level
        int fitness = settings.getFitness();
        // The tier cut-offs 25, 50 and 75 are the same ones the LT percentage and β selections
        // below use. A fitness of 40 therefore reads as "Recreational", LT at 75% of HRmax and β
        // 0.060, while 75 and above is "Elite" at 88% and 0.110.
        String fitnessTier;
        if (fitness < 25) {
            fitnessTier = "Untrained";
        } else if (fitness < 50) {
            fitnessTier = "Recreational";
        } else if (fitness < 75) {
            fitnessTier = "Trained";
        } else {
            fitnessTier = "Elite";
        }

        // These numbers are computed from fitness alone, independently of the getItrimpB and
        // getChengBeta values the formula item shows. The b coefficient is linear: fitness 40
        // gives 1.5 + 0.4 × 2.5 = 2.50. The lactate lines switch formula at 33 and 67 instead, and
        // the pieces meet at those points, e.g. resting lactate is 1.0 at 33 and 0.8 at 67. For
        // fitness 40: resting 1.0 − (7/34) × 0.2 ≈ 0.96, LT 2.5 + (7/34) × 0.5 ≈ 2.60, max 8.0 +
        // (7/34) × 2.0 ≈ 8.41. The clamps cap out-of-range fitness, e.g. resting never drops below
        // 0.6.
        String fitnessBody =
                "Your fitness level ("
                        + fitness
                        + "%, "
                        + fitnessTier
                        + ") is used to estimate several parameters. These are heuristics based on published ranges—override them if you have laboratory test results.\n\n"
                        + "iTRIMP:\n"
                        + "• b coefficient: "
                        + twoDecimalFormat.format(1.5 + (fitness / 100.0) * 2.5)
                        + " (range 1.5 → 4.0 across fitness levels) [Stagno et al., 2007 range]\n"
                        + "• Higher b = steeper exponential weighting, reflecting faster lactate accumulation\n\n"
                        + "LT-TRIMP (Cheng):\n"
                        + "• LT percentage of HRmax: "
                        + integerFormat.format(fitness < 25 ? 63 : fitness < 50 ? 75 : fitness < 75 ? 82 : 88)
                        + "% (63% untrained → 88% elite, stepwise)\n"
                        + "• β coefficient: "
                        + threeDecimalFormat.format(fitness < 25 ? 0.04 : fitness < 50 ? 0.06 : fitness < 75 ? 0.085 : 0.11)
                        + " (0.04 → 0.11 stepwise)\n"
                        + "• Higher β = steeper exponential curve above lactate threshold\n"
                        + "• Zone boundaries: 85% LT (low/moderate) and 105% LT (moderate/high) are estimates [Gaesser & Poole, 1986]\n\n"
                        + "Lactate Parameters (chart only, for visualization):\n"
                        + "• Resting lactate: "
                        + twoDecimalFormat.format(
                                Math.max(
                                        0.6,
                                        Math.min(
                                                1.2,
                                                fitness < 33
                                                        ? 1.2 - (fitness / 33.0) * 0.2
                                                        : fitness < 67
                                                                ? 1.0 - ((fitness - 33) / 34.0) * 0.2
                                                                : 0.8 - ((fitness - 67) / 33.0) * 0.2)))
                        + " mM (1.2 → 0.6 mM)\n"
                        + "• LT lactate: "
                        + twoDecimalFormat.format(
                                Math.min(
                                        4.0,
                                        fitness < 33
                                                ? 2.0 + (fitness / 33.0) * 0.5
                                                : fitness < 67
                                                        ? 2.5 + ((fitness - 33) / 34.0) * 0.5
                                                        : 3.0 + ((fitness - 67) / 33.0) * 1.0))
                        + " mM (2.0 → 4.0 mM)\n"
                        + "• Max lactate: "
                        + twoDecimalFormat.format(
                                Math.min(
                                        12.0,
                                        fitness < 33
                                                ? 6.0 + (fitness / 33.0) * 2.0
                                                : fitness < 67
                                                        ? 8.0 + ((fitness - 33) / 34.0) * 2.0
                                                        : 10.0 + ((fitness - 67) / 33.0) * 2.0))
                        + " mM (6.0 → 12.0 mM)\n\n"
                        + "Why these estimates? Published research provides ranges for these parameters based on training status "
                        + "[Mader et al., 1976; Stagno et al., 2007; Jones & Carter, 2000]. The app uses your fitness level to select "
                        + "reasonable starting values within these ranges.\n\n"
                        + "What if you have lab test results? You can override these defaults in the method-specific settings:\n"
                        + "• iTRIMP Settings → b coefficient slider\n"
                        + "• LT-TRIMP Settings → β coefficient slider\n"
                        + "• LT is automatically calculated from HRmax and fitness; if you have a measured LT, adjust fitness until the estimated LT matches your measured value\n\n"
                        + "⚙️ Settings: Global Settings, iTRIMP Settings, LT-TRIMP Settings";
        SpannableString fitnessBodyItem = new SpannableString(fitnessBody);
        applyBulletBold(fitnessBodyItem);
        // The fitness item is the only one added for every method value, so even an unknown method
        // produces one non-null item in this section. It carries the key "global".
        LegendItem fitnessItem = new LegendItem(fitnessTitle, fitnessBodyItem, "global");
        trimpItems.add(fitnessItem);

        // The method section is created with a null description, whereas the conditional sections
        // below each pass a one-line description string.
        LegendSection trimpSection = new LegendSection(trimpTitle, trimpItems, null);
        sections.add(trimpSection);

        // Section 2: Training Load (conditional)
        if (chartSettings.showTrainingLoad) {
            // Method-specific title
            String trainingLoadTitleText = "■■ TRAINING LOAD - ";
            // The title suffix repeats the methodName mapping, so the method header and this
            // header name the same method. Changing one switch without the other makes the two
            // headers disagree.
            switch (method) {
                case 1:
                    trainingLoadTitleText += "LT-TRIMP";
                    break;
                case 2:
                    trainingLoadTitleText += "BANISTER TRIMP";
                    break;
                case 3:
                    trainingLoadTitleText += "ITRIMP";
                    break;
                case 4:
                    trainingLoadTitleText += "PAI";
                    break;
                default:
                    trainingLoadTitleText += "TRIMP";
                    break;
            }
            SpannableString trainingLoadTitle = new SpannableString(trainingLoadTitleText);
            trainingLoadTitle.setSpan(
                    new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    0,
                    trainingLoadTitleText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ArrayList<LegendItem> trainingLoadItems = new ArrayList<>();

            // Daily Breakdown
            SpannableString breakdownTitle = new SpannableString("▼ DAILY TRIMP BREAKDOWN");
            breakdownTitle.setSpan(
                    new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    0,
                    23,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            String breakdownBody;
            String breakdownKey;
            // The threshold is recomputed exactly as it was for the method section, with the same
            // rounding and truncation, so both sections print identical zone boundaries.
            int trainingLt = (int) Math.round(settings.getHrLt());
            int trainingZone1High = (int) (trainingLt * 0.85);
            int trainingZone2High = (int) (trainingLt * 1.05);
            String zoneInfo = "Low: <" + trainingZone1High + " bpm, Moderate: " + trainingZone1High + "-" + trainingZone2High
                    + " bpm, High: >" + trainingZone2High + " bpm";

            // Each case sets both the body and the key string passed to LegendItem. The default
            // sets both to null, which yields a null breakdown entry in this section.
            switch (method) {
                case 1: // LT-TRIMP
                    breakdownBody =
                            "Bars show your daily training load split by intensity zone:\n\n"
                                    + "■ Green (low): Time in Zone 1 (<85% LT)\n"
                                    + "   Aerobic development\n\n"
                                    + "■ Yellow (moderate): Time in Zone 2 (85-105% LT)\n"
                                    + "   Around lactate threshold\n\n"
                                    + "■ Red (high): Time in Zone 3 (>105% LT)\n"
                                    + "   Supra-threshold training\n\n"
                                    + "Current zone boundaries (based on 85%/105% of LT):\n"
                                    + "• "
                                    + zoneInfo
                                    + "\n\n"
                                    + "Note: These boundaries are estimates [Gaesser & Poole, 1986]. "
                                    + "Individual thresholds may vary with training status.\n\n"
                                    + "Top chart: LT-TRIMP score points earned in each zone\n"
                                    + "Bottom chart: Minutes spent in each zone (see y-axis)\n\n"
                                    + "⚙️ Settings: LT-TRIMP Settings\n\n"
                                    + "▼ UNDERSTANDING LT-TRIMP\n\n"
                                    + "For HR ≤ LT (aerobic zone):\n"
                                    + "TRIMP = 0.5 × (HR - HRrest) / (LT - HRrest)\n\n"
                                    + "For HR > LT (anaerobic zone):\n"
                                    + "TRIMP = 0.5 + sexFactor × ((HR - LT)/(HRmax - LT)) × exp(β × ((HR - LT)/(HRmax - LT)))\n\n"
                                    + "The 0.5 factor ensures a smooth, continuous transition at lactate threshold:\n"
                                    + "• At HR = LT, linear formula = 0.5\n"
                                    + "• At HR = LT, exponential formula = 0.5\n\n"
                                    + "Why LT as a breakpoint? At lactate threshold, the body shifts from predominantly aerobic "
                                    + "to increasingly anaerobic metabolism. Below LT, fatigue accumulates linearly with HR. "
                                    + "Above LT, fatigue accumulates exponentially [Mader et al., 1976].\n\n"
                                    + "LT is estimated from fitness level (63% untrained → 88% elite of HRmax). β coefficient (0.04-0.11) controls "
                                    + "exponential steepness above LT. Higher β = steeper lactate rise. "
                                    + "Fitness-based defaults are heuristics—override if you have test results.";
                    breakdownKey = "lttrimp";
                    break;
                case 2: // Banister TRIMP
                    breakdownBody =
                            "Bars show your daily training load split by intensity zone:\n\n"
                                    + "■ Green (low): Time in Zone 1 (<85% LT)\n"
                                    + "   Builds aerobic base, enhances recovery capacity\n"
                                    + "   Elite athletes spend ~80% of training here [Seiler & Tønnessen, 2009]\n\n"
                                    + "■ Yellow (moderate): Time in Zone 2 (85-105% LT)\n"
                                    + "   \"The gray zone\" - produces fatigue without proportional benefit\n"
                                    + "   Excessive moderate training may impair adaptations [Esteve-Lanao et al., 2007]\n\n"
                                    + "■ Red (high): Time in Zone 3 (>105% LT)\n"
                                    + "   Maximal stimulus for VO2max and performance\n\n"
                                    + "Current zone boundaries (based on 85%/105% of LT):\n"
                                    + "• "
                                    + zoneInfo
                                    + "\n\n"
                                    + "Note: These boundaries are estimates [Gaesser & Poole, 1986]. "
                                    + "Individual thresholds may vary with training status.\n\n"
                                    + "Top chart: TRIMP score points earned in each zone\n"
                                    + "Bottom chart: Minutes spent in each zone (see y-axis)\n\n"
                                    + "⚙️ Settings: Banister Settings";
                    breakdownKey = "banister";
                    break;
                case 3: // ITRIMP
                    breakdownBody =
                            "Bars show your daily training load split by intensity zone:\n\n"
                                    + "■ Green (low): Time in Zone 1 (<85% LT)\n"
                                    + "   Builds aerobic base\n\n"
                                    + "■ Yellow (moderate): Time in Zone 2 (85-105% LT)\n"
                                    + "   Threshold/tempo pace\n\n"
                                    + "■ Red (high): Time in Zone 3 (>105% LT)\n"
                                    + "   High-intensity stimulus\n\n"
                                    + "Current zone boundaries (based on 85%/105% of LT):\n"
                                    + "• "
                                    + zoneInfo
                                    + "\n\n"
                                    + "Note: These boundaries are estimates [Gaesser & Poole, 1986]. "
                                    + "Individual thresholds may vary with training status.\n\n"
                                    + "Top chart: iTRIMP score points earned in each zone\n"
                                    + "Bottom chart: Minutes spent in each zone (see y-axis)\n\n"
                                    + "⚙️ Settings: iTRIMP Settings\n\n"
                                    + "▼ UNDERSTANDING iTRIMP\n\n"
                                    + "iTRIMP = duration × HRr × exp(b × HRr)\n"
                                    + "where HRr = (HR - HRrest) / (HRmax - HRrest)\n\n"
                                    + "b coefficient (range 1.5-4.0) controls how steeply load increases with heart rate [Stagno et al., 2007]:\n"
                                    + "• b = 1.5-2.5: Gradual lactate rise — endurance-dominant athletes\n"
                                    + "• b = 2.5-3.5: Moderate lactate response\n"
                                    + "• b = 3.5-4.0: Steep lactate rise — power/sprint athletes\n\n"
                                    + "Why exponential weighting? Higher heart rates produce disproportionately greater physiological stress. "
                                    + "A 5-minute effort at 90% HRmax imposes more fatigue than 10 minutes at 70% HRmax. "
                                    + "The exponential term captures this nonlinear relationship.\n\n"
                                    + "Fitness-based default (1.5 → 4.0 across 0-100 fitness) is a heuristic. "
                                    + "True individualization requires lactate testing.";
                    breakdownKey = "itrimp";
                    break;
                case 4: // PAI
                    String paiMethod = settings.getPaiMethod();
                    String baseMethodName;

                    if ("banister".equals(paiMethod)) {
                        baseMethodName = "Banister";
                    } else if ("itrimp".equals(paiMethod)) {
                        baseMethodName = "iTRIMP";
                    } else {
                        baseMethodName = "LT-TRIMP";
                    }

                    // Read the calibration clamped to 0.2-5.0 and store it back if it was out of range
                    double calibration;
                    // Reads "pai_calibration", clamps it to the range 0.2–5.0 and writes it back
                    // only when clamping changed it, all while holding the settings lock, so
                    // building a legend can update and commit settings. A stored 7.0 is shown as
                    // 5.00 and saved as 5.0. A stored 1.5 is shown unchanged and nothing is
                    // written.
                    synchronized (settings) {
                        double storedCalibration = settings.getDouble(0.3, "pai_calibration");
                        calibration = Math.max(0.2, Math.min(5.0, storedCalibration));
                        // The 0.001 tolerance keeps floating-point noise from triggering a write:
                        // an in-range value is copied unchanged by the clamp, so the difference is
                        // exactly 0 and no commit happens.
                        if (Math.abs(calibration - storedCalibration) > 0.001) {
                            synchronized (settings) {
                                settings.putDouble("pai_calibration", calibration, "pai");
                                settings.commit();
                            }
                        }
                    }

                    breakdownBody =
                            "Bars show your daily PAI points split by intensity zone:\n\n"
                                    + "■ Green (low): PAI from low-intensity activity\n"
                                    + "■ Yellow (moderate): PAI from moderate-intensity activity\n"
                                    + "■ Red (high): PAI from high-intensity activity\n\n"
                                    + "Based on "
                                    + baseMethodName
                                    + " TRIMP with calibration factor "
                                    + twoDecimalFormat.format(calibration)
                                    + "\n\n"
                                    + "Current zone boundaries (based on 85%/105% of LT):\n"
                                    + "• "
                                    + zoneInfo
                                    + "\n\n"
                                    + "Note: These boundaries are estimates [Gaesser & Poole, 1986]. "
                                    + "Individual thresholds may vary with training status.\n\n"
                                    + "Top chart: PAI points earned in each zone\n"
                                    + "Bottom chart: Minutes spent in each zone (see y-axis)\n\n"
                                    + "⚙️ Settings: PAI Settings";
                    breakdownKey = "pai";
                    break;
                default:
                    breakdownBody = null;
                    breakdownKey = null;
                    break;
            }

            LegendItem breakdownItem = null;
            // Breakdown bodies contain the "■ Green (low)", "■ Yellow (moderate)" and "■ Red
            // (high)" labels, so they are colored first and then have their bullets bolded. The
            // two stylings touch different characters.
            if (breakdownBody != null) {
                SpannableString breakdownBodyItem = new SpannableString(breakdownBody);
                colorizeZones(breakdownBodyItem);
                applyBulletBold(breakdownBodyItem);
                breakdownItem = new LegendItem(breakdownTitle, breakdownBodyItem, breakdownKey);
            }
            // As in the method section, an unknown method adds a null entry here rather than
            // leaving the section empty.
            trainingLoadItems.add(breakdownItem);

            String trainingLoadDescription = "  Top chart: TRIMP scores by zone • Bottom chart: Minutes per zone (see y-axis labels)";
            LegendSection trainingLoadSection = new LegendSection(trainingLoadTitle, trainingLoadItems, trainingLoadDescription);
            sections.add(trainingLoadSection);
        }

        // Section 3: Rolling time (conditional)
        if (chartSettings.showRolling7Day) {
            // PAI always shows a fixed 7-day window, while the other methods show the ACWR acute
            // window. With an acute window of 7 the title reads "■■ ROLLING 7-DAY LOAD - EWMA 7d";
            // with PAI it reads "... - PAI 7d".
            String rollingTimeMethod = (method == 4) ? "PAI" : "EWMA";
            int acwrAcute = settings.getAcwrAcuteWindow();
            String rollingTimeTitleText = "■■ ROLLING 7-DAY LOAD - " + rollingTimeMethod + " " + ((method == 4) ? "7d" : acwrAcute + "d");
            SpannableString rollingTimeTitle = new SpannableString(rollingTimeTitleText);
            rollingTimeTitle.setSpan(
                    new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    0,
                    rollingTimeTitleText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ArrayList<LegendItem> rollingTimeItems = new ArrayList<>();

            SpannableString rollingTimeBreakdownTitle = new SpannableString("▼ 7-DAY BREAKDOWN");
            rollingTimeBreakdownTitle.setSpan(
                    new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    0,
                    17,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The smoothing factor is the usual span-based EWMA form λ = 2 / (N + 1): an acute
            // window of 7 gives 0.250, and 3 gives 0.500.
            String rollingTimeLambda = threeDecimalFormat.format(2.0 / (acwrAcute + 1.0));
            String rollingTimeBreakdownBody;
            String rollingTimeKey;

            // Only PAI gets the simple-sum text and the "pai" key; every other method value,
            // including unknown ones, gets the EWMA text keyed "acwr", so this section never holds
            // a null item.
            if (method == 4) {
                // PAI: Top chart = 7-day sum, Bottom = 7-day time sum
                rollingTimeBreakdownBody =
                        "TOP CHART (PAI scores): 7-day simple sum\n"
                                + "• Bars show total PAI accumulated over last 7 days, by zone\n"
                                + "• Points expire completely after 7 days\n\n"
                                + "BOTTOM CHART (time): Simple 7-day sum of minutes in each zone\n"
                                + "• Green/Yellow/Red = time in low/moderate/high zones\n"
                                + "• See y-axis for minute values\n\n"
                                + "Interpretation:\n"
                                + "• 100 PAI/week is the evidence-based health target\n"
                                + "• Bottom chart shows your actual training volume distribution\n\n"
                                + "⚙️ Settings: PAI Settings";
                rollingTimeKey = "pai";
            } else {
                // EWMA: Top chart = EWMA of TRIMP, Bottom = 7-day time sum
                rollingTimeBreakdownBody =
                        "TOP CHART (EWMA scores): Weighted average giving more importance to recent days\n"
                                + "• Formula: EWMA = (today's load × λ) + (yesterday's EWMA × (1-λ))\n"
                                + "• λ = "
                                + rollingTimeLambda
                                + " (based on your "
                                + acwrAcute
                                + "-day acute window)\n"
                                + "• Bars show EWMA scores by zone\n\n"
                                + "BOTTOM CHART (time): Simple 7-day sum of minutes in each zone\n"
                                + "• Green/Yellow/Red = time in low/moderate/high zones\n"
                                + "• See y-axis for minute values\n\n"
                                + "Interpretation:\n"
                                + "• EWMA more sensitive for detecting meaningful changes [Murray et al., 2017]\n"
                                + "• Compare both charts to see how intensity distribution affects your load\n\n"
                                + "⚙️ Settings: ACWR Settings";
                rollingTimeKey = "acwr";
            }

            SpannableString rollingTimeBreakdownBodyItem = new SpannableString(rollingTimeBreakdownBody);
            // Neither rolling text contains a "■ " color label (it only says "Green/Yellow/Red"),
            // so this call currently adds no color spans.
            colorizeZones(rollingTimeBreakdownBodyItem);
            applyBulletBold(rollingTimeBreakdownBodyItem);
            LegendItem rollingTimeBreakdownItem = new LegendItem(rollingTimeBreakdownTitle, rollingTimeBreakdownBodyItem, rollingTimeKey);
            rollingTimeItems.add(rollingTimeBreakdownItem);

            String rollingTimeDescription;
            if (method == 4) {
                // PAI has fixed 7d window
                rollingTimeDescription = "  Top chart: 7-day PAI sum • Bottom chart: 7-day time sum in minutes (see y-axis)";
            } else {
                // This recomputes the same λ as rollingTimeLambda. For a 7-day window it yields
                // "Top chart: EWMA-7d scores (λ=0.250) • Bottom chart: ...".
                rollingTimeDescription = "  Top chart: EWMA-" + acwrAcute + "d scores (λ=" + threeDecimalFormat.format(2.0 / (acwrAcute + 1.0))
                        + ") • Bottom chart: 7-day time sum in minutes (see y-axis)";
            }

            LegendSection rollingTimeSection = new LegendSection(rollingTimeTitle, rollingTimeItems, rollingTimeDescription);
            sections.add(rollingTimeSection);
        }

        // Section 4: ACWR & Polarized Metrics (conditional)
        if (chartSettings.showAcwr) {
            // The ACWR section is built into its own one-element list and then appended with
            // addAll, which leaves it in the same position as a direct add.
            ArrayList<LegendSection> sections2 = new ArrayList<>();

            SpannableString sectionTitle = new SpannableString("■■ ACWR & POLARIZED METRICS");
            // 27 matches the length of "■■ ACWR & POLARIZED METRICS". The other titles in this
            // block follow the same rule with their own literal lengths.
            sectionTitle.setSpan(
                    new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    0,
                    27,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ArrayList<LegendItem> sectionItems = new ArrayList<>();

            // What is ACWR?
            SpannableString whatIsTitle = new SpannableString("▼ WHAT IS ACWR?");
            whatIsTitle.setSpan(
                    new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    0,
                    15,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            String whatIsBody =
                    "Acute:Chronic Workload Ratio (ACWR) compares recent training load to your historical baseline:\n\n"
                            + "• Acute load: EWMA of last N days (your acute window)\n"
                            + "• Chronic load: EWMA of last M days (your chronic window)\n"
                            + "• ACWR = acuteEWMA / chronicEWMA\n\n"
                            + "Research findings:\n"
                            + "• ACWR >1.5 associated with 2-4× increased injury risk [Gabbett, 2016]\n"
                            + "• ACWR 0.8-1.3 = \"sweet spot\" for adaptation with minimal risk [Gabbett, 2016]\n"
                            + "• EWMA-based ACWR more sensitive than rolling averages (AUC 0.71 vs 0.64) [Murray et al., 2017]\n\n"
                            + "Critical perspectives:\n"
                            + "• Predictive validity varies by sport and population [Griffin et al., 2021]\n"
                            + "• Some researchers question mathematical coupling [Lolli et al., 2019]\n"
                            + "• Best used as part of holistic monitoring, not in isolation [Impellizzeri et al., 2020]";
            SpannableString whatIsBodyItem = new SpannableString(whatIsBody);
            applyBulletBold(whatIsBodyItem);
            LegendItem whatIsItem = new LegendItem(whatIsTitle, whatIsBodyItem, null);
            sectionItems.add(whatIsItem);

            // ACWR
            SpannableString acwrBorderTitle = new SpannableString("▼ ACWR");
            acwrBorderTitle.setSpan(
                    new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    0,
                    6,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Get current ACWR parameters
            int acwrAcuteWindow = settings.getAcwrAcuteWindow();
            int acwrChronicWindow = settings.getAcwrChronicWindow();
            String acwrCoupling = settings.getAcwrCouplingMode();
            // Acute 7 and chronic 28 give λ values of 0.250 and 0.069. A longer window gives a
            // smaller λ, so each day weighs less in that average.
            double acwrLambdaA = 2.0 / (acwrAcuteWindow + 1.0);
            double acwrLambdaC = 2.0 / (acwrChronicWindow + 1.0);

            String acwrBorderBody =
                    "• Acute window: "
                            + acwrAcuteWindow
                            + " days (λ = "
                            + threeDecimalFormat.format(acwrLambdaA)
                            + ")\n"
                            + "• Chronic window: "
                            + acwrChronicWindow
                            + " days (λ = "
                            + threeDecimalFormat.format(acwrLambdaC)
                            + ")\n"
                            + "• Coupling mode: "
                            + acwrCoupling
                            + "\n\n"
                            + "Background shading:\n"
                            + "■ Green band: 0.8-1.3 \"sweet spot\" - optimal loading\n"
                            + "■ Above 1.3: Increased injury risk zone\n"
                            + "■ Below 0.8: Possible under-training\n\n"
                            + "Blue line: Your daily ACWR value\n\n"
                            + "Interpretation:\n"
                            + "• Values consistently >1.5 warrant attention to recovery\n"
                            + "• Optimal range may be sport-specific - experiment to find yours\n"
                            + "• Use trends over 2-3 weeks, not single-day values\n\n"
                            + "⚙️ Settings: ACWR Settings";
            SpannableString acwrBorderBodyItem = new SpannableString(acwrBorderBody);
            // Here "■ Green band" is colored twice over the same range start, as colorizeZones
            // explains. The "■ Above 1.3" and "■ Below 0.8" lines keep the default text color.
            colorizeZones(acwrBorderBodyItem);
            applyBulletBold(acwrBorderBodyItem);
            LegendItem acwrBorderItem = new LegendItem(acwrBorderTitle, acwrBorderBodyItem, "acwr");
            sectionItems.add(acwrBorderItem);

            // Polarized score
            SpannableString polarizedScoreTitle = new SpannableString("▼ POLARIZED SCORE");
            polarizedScoreTitle.setSpan(
                    new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    0,
                    17,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Get polarized target values for display
            double targetLow = settings.getPolarizedTargetLow();
            double targetModerate = settings.getPolarizedTargetModerate();
            double targetHigh = settings.getPolarizedTargetHigh();

            // The targets are doubles printed through integerFormat, so 80.0 shows as "80" and a
            // fractional target such as 12.5 shows rounded half-even as "12".
            String polarizedScoreBody =
                    "Blue line shows how closely your training matches your target distribution:\n\n"
                            + "• Formula: Score = 100 - (deviation below targets only)\n"
                            + "• Only penalizes when actual % is BELOW target (exceeding is fine)\n"
                            + "• Range: 0-100, higher = closer to target distribution\n\n"
                            + "Your current targets:\n"
                            + "• Low zone: "
                            + integerFormat.format(targetLow)
                            + "%\n"
                            + "• Moderate zone: "
                            + integerFormat.format(targetModerate)
                            + "%\n"
                            + "• High zone: "
                            + integerFormat.format(targetHigh)
                            + "%\n\n"
                            + "Interpretation:\n"
                            + "• 100 = perfect match to your polarized targets\n"
                            + "• Scores drop when you spend too little time in any zone\n"
                            + "• Use to guide training focus toward weak zones\n"
                            + "• Based on Seiler's research on elite endurance athletes\n\n"
                            + "⚙️ Settings: Polarized Targets";
            SpannableString polarizedScoreBodyItem = new SpannableString(polarizedScoreBody);
            applyBulletBold(polarizedScoreBodyItem);
            LegendItem polarizedScoreItem = new LegendItem(polarizedScoreTitle, polarizedScoreBodyItem, "polarized");
            sectionItems.add(polarizedScoreItem);

            // Zone achievement
            SpannableString zoneAchievementTitle = new SpannableString("▼ ZONE ACHIEVEMENT");
            zoneAchievementTitle.setSpan(
                    new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    0,
                    18,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Get zone targets for display
            double zoneTargetLow = settings.getPolarizedTargetLow();
            // The same three target getters are read again, so the two items agree unless settings
            // change between the calls.
            double zoneTargetModerate = settings.getPolarizedTargetModerate();
            double zoneTargetHigh = settings.getPolarizedTargetHigh();

            String zoneAchievementBody =
                    "Colored lines show % of zone targets achieved:\n\n"
                            + "■ Green line: % of LOW zone target ("
                            + integerFormat.format(zoneTargetLow)
                            + "%) achieved\n"
                            + "■ Yellow line: % of MODERATE zone target ("
                            + integerFormat.format(zoneTargetModerate)
                            + "%) achieved\n"
                            + "■ Red line: % of HIGH zone target ("
                            + integerFormat.format(zoneTargetHigh)
                            + "%) achieved\n\n"
                            + "Formula: achievement% = min(100, (actual minutes / target minutes) × 100)\n"
                            + "where target minutes = total time × (target% / 100)\n\n"
                            + "TRIMP mode: Shows daily achievement\n"
                            + "7-day mode: Shows rolling 7-day average\n\n"
                            + "Interpretation:\n"
                            + "• 100% = met or exceeded target for that zone\n"
                            + "• Values <100% indicate which zones need more focus\n"
                            + "• Helps identify training imbalances\n"
                            + "• Green line often hardest to maintain (requires volume)\n\n"
                            + "⚙️ Settings: Polarized Targets";
            SpannableString zoneAchievementBodyItem = new SpannableString(zoneAchievementBody);
            // All three line labels ("■ Green line", "■ Yellow line", "■ Red line") match
            // colorizeZones' labels, so each receives its zone color.
            colorizeZones(zoneAchievementBodyItem);
            applyBulletBold(zoneAchievementBodyItem);
            LegendItem zoneAchievementItem = new LegendItem(zoneAchievementTitle, zoneAchievementBodyItem, "polarized");
            sectionItems.add(zoneAchievementItem);

            // Evidence
            SpannableString acwrEvidenceTitle = new SpannableString("▼ EVIDENCE");
            acwrEvidenceTitle.setSpan(
                    new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    0,
                    10,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            String acwrEvidenceBody =
                    "ACWR foundation:\n"
                            + "• Banister et al. (1975) - fitness-fatigue model theoretical basis\n\n"
                            + "EWMA validation:\n"
                            + "• Murray, N. B. et al. (2017). Calculating acute:chronic workload ratios using exponentially weighted moving averages "
                            + "provides a more sensitive indicator of injury likelihood than rolling averages. "
                            + "British Journal of Sports Medicine, 51(9), 749-754.\n"
                            + "  - Compared EWMA to rolling averages in rugby (n=28)\n"
                            + "  - EWMA more sensitive (AUC 0.71 vs 0.64)\n\n"
                            + "Window selection:\n"
                            + "• Griffin, A. et al. (2021). The association between the acute:chronic workload ratio and injury and its application in team sports: A systematic review. "
                            + "British Journal of Sports Medicine, 55(3), 145-152.\n"
                            + "  - Systematic review of 129,448 training loads\n"
                            + "  - Found 3:14 day windows optimal for rugby, but 7:28 most studied overall\n"
                            + "  - Window selection should be sport-specific\n\n"
                            + "Injury risk thresholds:\n"
                            + "• Gabbett, T. J. (2016). The training—injury prevention paradox: should athletes be training smarter and harder? "
                            + "British Journal of Sports Medicine, 50(5), 273-280.\n"
                            + "  - Meta-analysis of 373 athletes\n"
                            + "  - ACWR >1.5 increased injury risk 2-4×\n\n"
                            + "Critical perspectives:\n"
                            + "• Impellizzeri, F. M. et al. (2020). The acute:chronic workload ratio—myth or magic? "
                            + "International Journal of Sports Physiology and Performance, 15(6), 753-754.\n"
                            + "  - Questions predictive validity in some contexts\n"
                            + "  - Emphasizes need for individualization\n\n"
                            + "• Lolli, L. et al. (2019). Mathematical coupling in the acute:chronic workload ratio. "
                            + "British Journal of Sports Medicine, 53(20), 1313-1314.\n"
                            + "  - Raised concerns about mathematical coupling\n"
                            + "  - Uncoupled option in settings addresses this";
            SpannableString acwrEvidenceBodyItem = new SpannableString(acwrEvidenceBody);
            applyBulletBold(acwrEvidenceBodyItem);
            LegendItem acwrEvidenceItem = new LegendItem(acwrEvidenceTitle, acwrEvidenceBodyItem, null);
            sectionItems.add(acwrEvidenceItem);

            // The third argument is the one-line section description, as with the other
            // conditional sections.
            LegendSection section1 = new LegendSection(
                    sectionTitle, sectionItems, "  Top chart (ACWR): Background zones • Blue line: ACWR value • Bottom chart: Polarized metrics (blue/colored lines)");
            sections2.add(section1);

            // Add ACWR sections to the main sections list
            sections.addAll(sections2);
        }

        // Section: Resting Heart Rate (RHR) - shown if RHR main line OR trend lines are visible
        if (chartSettings.showRhr || chartSettings.showRhrTrend) {
            // The section appears when either the daily RHR line or its trend lines are enabled.
            // The same content is built in both cases.
            SpannableString rhrTitle = new SpannableString("■■ RESTING HEART RATE (RHR)");
            rhrTitle.setSpan(
                    new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    0,
                    27,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ArrayList<LegendItem> rhrItems = new ArrayList<>();

            // What is RHR?
            SpannableString whatIsTitle = new SpannableString("▼ WHAT IS RHR?");
            whatIsTitle.setSpan(
                    new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    0,
                    14,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            String whatIsBody =
                    "Resting Heart Rate is your heart rate during stable sleep - a key recovery indicator.\n\n"
                            + "Research shows RHR correlates with:\n"
                            + "• Cardiovascular fitness (↓ with training) [Cornelissen & Fagard, 2005]\n"
                            + "• Mortality risk (↑ RHR = ↑ risk) [Jensen et al., 2013]\n"
                            + "• Overtraining status (sustained +5 bpm) [Meeusen et al., 2013]\n"
                            + "• Recovery quality (↓ after good recovery)";
            SpannableString whatIsBodyItem = new SpannableString(whatIsBody);
            applyBulletBold(whatIsBodyItem);
            LegendItem whatIsItem = new LegendItem(whatIsTitle, whatIsBodyItem, null);
            rhrItems.add(whatIsItem);

            // Details
            SpannableString detailsTitle = new SpannableString("▼ DETAILS");
            detailsTitle.setSpan(
                    new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    0,
                    9,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Get current settings for display
            int sleepStartHour = settings.getSleepStartTimeHour();
            int sleepStartMin = settings.getSleepStartTimeMinute();
            int sleepEndHour = settings.getSleepEndTimeHour();
            int sleepEndMin = settings.getSleepEndTimeMinute();
            int rhrAcuteWindow = settings.getRhrHrvAcuteWindow();
            int rhrChronicWindow = settings.getRhrHrvChronicWindow();
            // These windows come from the shared RHR/HRV getters, so the λ values printed here
            // match those in the HRV section when both are shown.
            double lambdaAcute = 2.0 / (rhrAcuteWindow + 1.0);
            double lambdaChronic = 2.0 / (rhrChronicWindow + 1.0);
            // Only the exact value "always_all" selects the combined label. Any other value,
            // including null because the comparison is literal-first, shows "Same as training
            // device".
            String dataSource = settings.getRecoveryDataSource();
            String dataSourceLabel = "always_all".equals(dataSource)
                    ? "All devices combined"
                    : "Same as training device";

            // The sleep window is rendered through formatTime, so a start of 22:30 and an end of
            // 6:00 appear as "22:30 - 06:00".
            String detailsBody =
                    "Daily value (●): 5th-15th percentile of HR during sleep window\n"
                            + "• Sleep window: "
                            + formatTime(sleepStartHour, sleepStartMin)
                            + " - "
                            + formatTime(sleepEndHour, sleepEndMin)
                            + "\n"
                            + "• Percentile adapts to data quantity: 300+ readings → 5th, <75 → 15th\n"
                            + "• Data source: "
                            + dataSourceLabel
                            + "\n\n"
                            + "Trend lines (EWMA):\n"
                            + "• Solid line: "
                            + rhrChronicWindow
                            + "-day baseline (chronic, λ="
                            + threeDecimalFormat.format(lambdaChronic)
                            + ")\n"
                            + "• Dashed line: "
                            + rhrAcuteWindow
                            + "-day trend (acute, λ="
                            + threeDecimalFormat.format(lambdaAcute)
                            + ")\n"
                            + "• Dotted red line: Warning threshold (baseline +5 bpm)\n\n"
                            + "Interpretation:\n"
                            + "• Long-term ↓ (weeks): Cardiovascular fitness improving [Cornelissen & Fagard, 2005]\n"
                            + "• Sudden ↑ (2-3 days): Possible illness, poor sleep, or stress\n"
                            + "• Gradual ↑ (1-2 weeks): May indicate accumulated training fatigue\n"
                            + "• Sustained +5 bpm above baseline: Possible overreaching [Meeusen et al., 2013]\n\n"
                            + "⚙️ Settings: Sleep Settings, Global Settings";
            SpannableString detailsBodyItem = new SpannableString(detailsBody);
            applyBulletBold(detailsBodyItem);
            LegendItem detailsItem = new LegendItem(detailsTitle, detailsBodyItem, "sleep");
            rhrItems.add(detailsItem);

            // Combined with HRV
            SpannableString combinedTitle = new SpannableString("▼ COMBINED WITH HRV");
            combinedTitle.setSpan(
                    new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    0,
                    19,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            String combinedBody =
                    "RHR and HRV together provide a comprehensive picture of recovery:\n\n"
                            + "• RHR ↓ + HRV ↑ : Positive adaptation\n"
                            + "  Cardiovascular fitness improving, recovery capacity enhanced\n"
                            + "  [Stanley et al., 2013] - parasympathetic reactivation after training\n\n"
                            + "• RHR ↑ + HRV ↓ : Sympathetic dominance\n"
                            + "  Possible accumulated fatigue, inadequate recovery, or stress\n"
                            + "  [Plews et al., 2013] - marker of functional overreaching\n\n"
                            + "• RHR stable + HRV ↓ : Isolated parasympathetic withdrawal\n"
                            + "  May indicate mental stress or early fatigue without cardiovascular load\n"
                            + "  [Buchheit, 2014] - HRV more sensitive to non-training stressors\n\n"
                            + "• RHR ↑ + HRV stable : Possible hydration issues, caffeine, or minor illness\n"
                            + "  [Atha, 1984] - external factors affecting baseline heart rate";
            SpannableString combinedBodyItem = new SpannableString(combinedBody);
            applyBulletBold(combinedBodyItem);
            LegendItem combinedItem = new LegendItem(combinedTitle, combinedBodyItem, null);
            rhrItems.add(combinedItem);

            // Evidence
            evidenceTitle = new SpannableString("▼ EVIDENCE");
            // Reassigning the method section's evidenceTitle here does not disturb the earlier
            // evidence item: the earlier LegendItem was built from the previous SpannableString,
            // and this assignment creates a new one.
            evidenceTitle.setSpan(
                    new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    0,
                    10,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            evidenceBody =
                    "RHR as health marker:\n"
                            + "• Jensen, M. T. et al. (2013). Elevated resting heart rate, physical fitness and all-cause mortality. "
                            + "Heart, 99(12), 882-887.\n"
                            + "  - HUNT study (n=21,798), each 10 bpm increase associated with 16% higher mortality\n\n"
                            + "Sleep window validity:\n"
                            + "• Task Force of the European Society of Cardiology (1996). Heart rate variability: standards of measurement. "
                            + "European Heart Journal, 17(3), 354-381.\n"
                            + "  - Recommends stable nighttime measurements for accurate RHR/HRV\n\n"
                            + "EWMA for RHR:\n"
                            + "• Plews, D. J. et al. (2013). Heart rate variability in athletes: a meta-analysis. "
                            + "Sports Medicine, 43(5), 379-394.\n"
                            + "  - Found EWMA more sensitive for detecting training-induced changes than rolling averages\n\n"
                            + "Overtraining threshold:\n"
                            + "• Meeusen, R. et al. (2013). Prevention, diagnosis, and treatment of the overtraining syndrome. "
                            + "European Journal of Sport Science, 13(1), 1-24.\n"
                            + "  - Consensus statement: sustained +5 bpm indicates overreaching\n\n"
                            + "Factors affecting RHR:\n"
                            + "• Fitness level (↓ with training) [Cornelissen & Fagard, 2005]\n"
                            + "• Hydration status (↑ when dehydrated)\n"
                            + "• Caffeine, alcohol, stress (↑)\n"
                            + "• Ambient temperature (↑ in heat)\n\n"
                            + "Limitations:\n"
                            + "• Requires consistent sleep schedule\n"
                            + "• Affected by illness even before symptoms appear\n"
                            + "• Individual variation means trends matter more than absolute values";
            SpannableString evidenceBodyItem = new SpannableString(evidenceBody);
            applyBulletBold(evidenceBodyItem);
            // This is a fresh LegendItem stored in the same local name; the instance already in
            // trimpItems stays in that list unchanged.
            evidenceItem = new LegendItem(evidenceTitle, evidenceBodyItem, null);
            rhrItems.add(evidenceItem);

            String rhrDescription = "  Top chart only: ● Daily values • Solid/dashed lines: EWMA trends • Dotted red: Warning threshold";
            LegendSection rhrSection = new LegendSection(rhrTitle, rhrItems, rhrDescription);
            sections.add(rhrSection);
        }

        // Section: HRV (RMSSD) - shown if HRV main line OR trend lines are visible
        if (chartSettings.showHrv || chartSettings.showHrvTrend) {
            // 31 is the length of "■■ HEART RATE VARIABILITY (HRV)", and the span end must track
            // it.
            SpannableString hrvTitle = new SpannableString("■■ HEART RATE VARIABILITY (HRV)");
            hrvTitle.setSpan(
                    new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    0,
                    31,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ArrayList<LegendItem> hrvItems = new ArrayList<>();

            // What is HRV?
            SpannableString whatIsTitle = new SpannableString("▼ WHAT IS HRV?");
            whatIsTitle.setSpan(
                    new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    0,
                    14,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            String whatIsBody =
                    "Heart Rate Variability measures the variation in time between consecutive heartbeats.\n"
                            + "Higher HRV indicates a more responsive, adaptable nervous system.\n\n"
                            + "This app uses RMSSD (Root Mean Square of Successive Differences):\n"
                            + "• The standard time-domain HRV metric in clinical settings [Task Force, 1996]\n"
                            + "• Reflects parasympathetic (vagus nerve) activity\n"
                            + "• More suitable for daily monitoring than frequency-domain metrics [Buchheit, 2014]\n\n"
                            + "Research shows HRV correlates with:\n"
                            + "• Recovery status [Plews et al., 2013]\n"
                            + "• Readiness to perform [Stanley et al., 2013]\n"
                            + "• Overtraining risk [Meeusen et al., 2013]";
            SpannableString whatIsBodyItem = new SpannableString(whatIsBody);
            applyBulletBold(whatIsBodyItem);
            LegendItem whatIsItem = new LegendItem(whatIsTitle, whatIsBodyItem, null);
            hrvItems.add(whatIsItem);

            // Details
            SpannableString detailsTitle = new SpannableString("▼ DETAILS");
            detailsTitle.setSpan(
                    new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    0,
                    9,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Get current settings for display
            int hrvSleepStartHour = settings.getSleepStartTimeHour();
            int hrvSleepStartMin = settings.getSleepStartTimeMinute();
            int hrvSleepEndHour = settings.getSleepEndTimeHour();
            int hrvSleepEndMin = settings.getSleepEndTimeMinute();
            // This section reads the same getters as the RHR section. When both sections are shown
            // their window lengths and λ values are identical.
            int hrvAcuteWindow = settings.getRhrHrvAcuteWindow();
            int hrvChronicWindow = settings.getRhrHrvChronicWindow();
            double hrvLambdaAcute = 2.0 / (hrvAcuteWindow + 1.0);
            double hrvLambdaChronic = 2.0 / (hrvChronicWindow + 1.0);
            // This label logic is the same as in the RHR section: "always_all" means combined
            // devices, and anything else, null included, means the training device.
            String hrvDataSource = settings.getRecoveryDataSource();
            String hrvDataSourceLabel = "always_all".equals(hrvDataSource)
                    ? "All devices combined"
                    : "Same as training device";

            String detailsBody =
                    "Daily value (□): Average RMSSD during sleep window\n"
                            + "• Sleep window: "
                            + formatTime(hrvSleepStartHour, hrvSleepStartMin)
                            + " - "
                            + formatTime(hrvSleepEndHour, hrvSleepEndMin)
                            + "\n"
                            + "• Minimum 5 readings required for valid daily value\n"
                            + "• Data source: "
                            + hrvDataSourceLabel
                            + "\n\n"
                            + "Trend lines (EWMA):\n"
                            + "• Solid line: "
                            + hrvChronicWindow
                            + "-day baseline (chronic, λ="
                            + threeDecimalFormat.format(hrvLambdaChronic)
                            + ")\n"
                            + "• Dashed line: "
                            + hrvAcuteWindow
                            + "-day trend (acute, λ="
                            + threeDecimalFormat.format(hrvLambdaAcute)
                            + ")\n"
                            + "• Dotted red line: Warning threshold (baseline -10%)\n\n"
                            + "Interpretation:\n"
                            + "• Long-term ↑ (weeks): Improving recovery capacity\n"
                            + "• Day-to-day 10-20% fluctuation: Normal variation [Buchheit, 2014]\n"
                            + "• Consistent ↓ (7+ days): May indicate inadequate recovery\n"
                            + "• Sudden 30-40% ↓: Possible illness onset or extreme fatigue\n\n"
                            + "⚙️ Settings: Sleep Settings, Global Settings";
            SpannableString detailsBodyItem = new SpannableString(detailsBody);
            applyBulletBold(detailsBodyItem);
            LegendItem detailsItem = new LegendItem(detailsTitle, detailsBodyItem, "sleep");
            hrvItems.add(detailsItem);

            // Combined with RHR
            SpannableString combinedTitle = new SpannableString("▼ COMBINED WITH RHR");
            combinedTitle.setSpan(
                    new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    0,
                    19,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            String combinedBody =
                    "RHR and HRV together provide a comprehensive picture of recovery:\n\n"
                            + "• RHR ↓ + HRV ↑ : Positive adaptation\n"
                            + "  Cardiovascular fitness improving, recovery capacity enhanced\n"
                            + "  [Stanley et al., 2013] - parasympathetic reactivation after training\n\n"
                            + "• RHR ↑ + HRV ↓ : Sympathetic dominance\n"
                            + "  Possible accumulated fatigue, inadequate recovery, or stress\n"
                            + "  [Plews et al., 2013] - marker of functional overreaching\n\n"
                            + "• RHR stable + HRV ↓ : Isolated parasympathetic withdrawal\n"
                            + "  May indicate mental stress or early fatigue without cardiovascular load\n"
                            + "  [Buchheit, 2014] - HRV more sensitive to non-training stressors\n\n"
                            + "• RHR ↑ + HRV stable : Possible hydration issues, caffeine, or minor illness\n"
                            + "  [Atha, 1984] - external factors affecting baseline heart rate";
            SpannableString combinedBodyItem = new SpannableString(combinedBody);
            applyBulletBold(combinedBodyItem);
            LegendItem combinedItem = new LegendItem(combinedTitle, combinedBodyItem, null);
            hrvItems.add(combinedItem);

            // Evidence
            evidenceTitle = new SpannableString("▼ EVIDENCE");
            // This is the second reassignment of the shared evidence locals. Each section still
            // adds its own newly created item, so the RHR and HRV evidence entries stay distinct.
            evidenceTitle.setSpan(
                    new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    0,
                    10,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            evidenceBody =
                    "HRV standards:\n"
                            + "• Task Force of the European Society of Cardiology (1996). Heart rate variability: standards of measurement. "
                            + "European Heart Journal, 17(3), 354-381.\n"
                            + "  - Established RMSSD as preferred time-domain metric\n"
                            + "  - Defined measurement standards still used today\n\n"
                            + "HRV in athletes:\n"
                            + "• Plews, D. J. et al. (2013). Heart rate variability in athletes: a meta-analysis. "
                            + "Sports Medicine, 43(5), 379-394.\n"
                            + "  - Meta-analysis showing 3-4 days provide stable average\n"
                            + "  - 10-20% drop from baseline may indicate accumulated fatigue\n\n"
                            + "HRV monitoring:\n"
                            + "• Buchheit, M. (2014). Monitoring training status with HRV. "
                            + "International Journal of Sports Physiology and Performance, 9(5), 744-754.\n"
                            + "  - Practical guidelines for daily HRV monitoring\n"
                            + "  - HRV more sensitive to non-training stressors than RHR\n\n"
                            + "Recovery and readiness:\n"
                            + "• Stanley, J. et al. (2013). Cardiac parasympathetic reactivation following exercise: implications for training prescription. "
                            + "Sports Medicine, 43(12), 1259-1277.\n"
                            + "  - HRV reflects parasympathetic reactivation after training\n\n"
                            + "Factors affecting HRV:\n"
                            + "• Fitness level (↑ with training) [Sandercock et al., 2005]\n"
                            + "• Sleep quality (↓ with poor sleep) [Jackowska et al., 2012]\n"
                            + "• Alcohol (↓ for 24-48h) [Romanowicz et al., 2011]\n"
                            + "• Psychological stress (↓) [Chandola et al., 2010]\n\n"
                            + "Limitations:\n"
                            + "• High day-to-day variability requires trend analysis\n"
                            + "• Affected by many non-training factors\n"
                            + "• Requires consistent measurement conditions";
            SpannableString evidenceBodyItem = new SpannableString(evidenceBody);
            applyBulletBold(evidenceBodyItem);
            evidenceItem = new LegendItem(evidenceTitle, evidenceBodyItem, null);
            hrvItems.add(evidenceItem);

            String hrvDescription = "  Top chart only: □ Daily values • Solid/dashed lines: EWMA trends • Dotted red: Warning threshold";
            LegendSection hrvSection = new LegendSection(hrvTitle, hrvItems, hrvDescription);
            sections.add(hrvSection);
        }

        // The logged count is 1 when every optional flag is off and 6 when the training-load,
        // rolling, ACWR, RHR and HRV sections are all enabled.
        AppLogger.log("LegendHelper", "Generated " + sections.size() + " legend sections");
        return sections;
    }
}
