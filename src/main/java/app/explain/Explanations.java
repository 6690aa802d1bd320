/*
 * Builds the display texts of a statistics explanation screen: the intensity-distribution section
 * with its definition rows, pattern and target-match lines, Polarization-Index statements, and the
 * rows for load windows and HRV. Zone arrays are indexed 0 low, 1 moderate, 2 high, the same order
 * as ZONE_NAMES. intensityDistribution gets its rows from periodDefinitions, which asks studyLabel
 * for a suffix, and patternComparison names both splits through patternLabel. The match, pattern
 * and comparison methods return null when nothing can be compared, so callers must check for it.
 * Numbers are formatted with Locale.US, so decimals always use a point whatever the device locale.
 */
package app.explain;

import intensity.IntensityPattern;
import intensity.ZoneComparison;

import java.util.ArrayList;
import java.util.Locale;

import metrics.ThemeColors;

/**
 * Texts explaining each shown statistic: what is presented, and whether it rests
 * on studies or is a choice of the app.
 */
public abstract class Explanations {

	/** The zone names in ascending order, matching the intensity distribution. */
	public static final String[] ZONE_NAMES = {"low", "moderate", "high"};

	/** The intensity distribution section, built from the window lengths and settings. */
	public static Section intensityDistribution(int days, int distributionDays,
			boolean coupledDistribution, boolean hasThresholdValues) {
		// The coupledDistribution flag picks which window is compared with the target;
		// periodDefinitions shows the same choice in its "Compared with targets" row, so the two
		// texts agree.
		String explanation = "Top bar: your minutes in the low, moderate and high zone on this day."
				+ " Below: the share of each zone in your zone time of the last " + days
				+ " days (week) and of the last " + distributionDays + " days (training period),"
				+ " next to your target. For the "
				+ (coupledDistribution ? "training period" : "week")
				+ ", the window compared with your target: its pattern,"
				+ " its match with your target per zone (▲ more time than the target,"
				+ " ▼ less, ● on target) and, if your target is polarized,"
				+ " its Polarization-Index.";
		// The constructor puts this short text into subtitle and the longer reasoning below into
		// explanation; "intensity-windows" becomes the section's anchor key.
		return new Section("Intensity distribution",
				explanation,
				periodDefinitions(days, distributionDays, coupledDistribution, hasThresholdValues),
				"A distribution describes a period, not a day: a good week can consist of easy days"
				+ " and one hard session. The week reacts to single sessions and matches how plans"
				+ " are written; the training period is closer to how the studies describe a"
				+ " distribution. Both lengths are your choice [App-defined].",
				"intensity-windows");
	}

	/** The name of a pattern, with its rule or, for the order low > high > moderate,
	 *  with its Polarization-Index. */
	public static String patternLabel(IntensityPattern pattern,
			double[] zoneShares) {
		// Only a strict order low > high > moderate enters this branch; for example {60, 10, 30}
		// enters, while {60, 30, 30} fails on the tie and gets the plain label.
		if ((zoneShares[0] > zoneShares[2]) && (zoneShares[2] > zoneShares[1])) {
			// The index may be null, and then neither special text is used and the generic label
			// below follows.
			Double ratio = ThemeColors.polarizationIndex(zoneShares);
			// The polarized wording needs both the POLARIZED classification and an index; any
			// other pattern with this order and an index is reported as "no named pattern", with
			// the 2.00 threshold quoted in the text.
			if (pattern == IntensityPattern.POLARIZED && ratio != null)
				return String.format(Locale.US,
						"polarized (low > high > moderate, Polarization-Index %.2f)", ratio);
			if (ratio != null) {
				return String.format(Locale.US,
						"no named pattern (low > high > moderate, but Polarization-Index %.2f; "
								+ "polarized needs above 2.00)", ratio);
			}
		}
		// The generic label, with the pattern's rule in parentheses only when a rule is set.
		return pattern.rule == null
				? pattern.label : pattern.label + " (" + pattern.rule + ")";
	}

	/** The match of a split with a target, one line per zone [App-defined].
	 *  Null if the split cannot be compared. */
	public static String matchText(double[] zoneShares, double[] targetShares) {
		// A null comparison is handed straight back as null, so no partial text is built.
		ZoneComparison comparison = ZoneComparison.compare(zoneShares, targetShares);
		if (comparison == null)
			return null;
		// %.0f prints the average without decimals and %% prints a literal percent sign; an
		// average of 87.6 appears as "88 %".
		StringBuilder result = new StringBuilder(String.format(Locale.US,
				"Match with your target: %.0f %%", comparison.averageSimilarity));
		// Always three zones, so both share arrays need at least three entries.
		for (int zone = 0; zone < 3; zone++) {
			// Only the sign of the trend matters: positive gives ▲, negative ▼, and exactly zero
			// ●.
			String arrow = comparison.zoneTrends[zone] > 0 ? "▲"
					: comparison.zoneTrends[zone] < 0 ? "▼" : "●";
			// One line per zone, for example "• low 90 % ▼ – 72 %, target 80 %": the zone
			// similarity comes first, then the arrow, the measured share and the target share.
			result.append(String.format(Locale.US, "\n• %s %.0f %% %s – %.0f %%, target %.0f %%",
					ZONE_NAMES[zone], comparison.zoneSimilarity[zone], arrow,
					Double.valueOf(zoneShares[zone]), Double.valueOf(targetShares[zone])));
		}
		return result.toString();
	}

	/** The pattern comparison of a split with a target ("Pattern of your week: …").
	 *  Null if the split has no pattern. */
	public static String patternComparison(double[] zoneShares, double[] targetShares,
			String windowName) {
		// A split that cannot be classified gives no sentence at all.
		IntensityPattern pattern = IntensityPattern.classify(zoneShares);
		if (pattern == null)
			return null;
		String text = "Pattern of your " + windowName + ": " + patternLabel(pattern, zoneShares);
		// The target is classified the same way; if it has no pattern, the sentence ends after the
		// split's own label.
		IntensityPattern targetPattern = IntensityPattern.classify(targetShares);
		if (targetPattern == null)
			return text + ".";
		// Two OTHER splits are not called the same; each then shows its own label.
		if (targetPattern == pattern && pattern != IntensityPattern.OTHER)
			return text + " – the same as your target.";
		return text + " – your target: "
				+ patternLabel(targetPattern, targetShares) + ".";
	}

	/** The Polarization-Index statement. */
	public static String polarizationIndexText(Double index) {
		// A null index gets a fixed sentence in place of a number.
		if (index == null)
			return "Polarization-Index not defined: more time in the high than in the low zone";
		// The cut is strictly above 2.0, so an index of exactly 2.00 prints as "Not polarized:
		// Polarization-Index 2.00".
		return index > 2.0
				? String.format(Locale.US, "Polarized: Polarization-Index %.2f (above 2.00)", index)
				: String.format(Locale.US,
						"Not polarized: Polarization-Index %.2f (up to 2.00 the value does "
								+ "not grade more or less polarized)", index);
	}

	/** The load-window and load-method rows. */
	public static ArrayList windowDefinitions(int acuteDays, int chronicDays, boolean uncoupled) {
		// Three rows in a fixed order: Windows, Average, Meaning.
		ArrayList items = new ArrayList<>();
		// For acute 7, chronic 28 and coupled windows this starts as "7 : 28 days, coupled".
		String windowText = acuteDays + " : " + chronicDays + " days, " + (uncoupled ? "uncoupled" : "coupled");
		// Only these three exact pairs get a study suffix; any other pair keeps the bare window
		// text.
		if (acuteDays == 7 && chronicDays == 28) {
			windowText += " – as Gabbett 2016 and Murray 2017";
		} else if (acuteDays == 3 && chronicDays == 14) {
			windowText += " – as the pooled best fit of West 2021a";
		} else if (acuteDays == 3 && chronicDays == 21) {
			windowText += " – as Carey 2017";
		}
		items.add(new InfoRow("Windows", windowText,
				"7 : 28 days, the original (Gabbett 2016; Murray 2017); 3 : 14 fitted best"
						+ " in rugby, pooled over 13 clubs (West 2021a); 3 : 21 in Australian football (Carey 2017)"));
		items.add(new InfoRow("Average", "Exponentially weighted (EWMA), λ = 2 / (N + 1); a day without data counts as zero load",
				"EWMA was a more sensitive indicator than rolling averages in 28 rugby players (Murray et al. 2017)"));
		items.add(new InfoRow("Meaning", "Recent load relative to your usual load",
				"Studied as an injury indicator in team sports; its value for that is contested"
						+ " (West et al. 2021b; Impellizzeri et al. 2020, 2021). The app does not use it as an injury prediction."));
		return items;
	}

	/** The period and definition rows of the intensity distribution. */
	public static ArrayList periodDefinitions(int shortPeriodDays,
			int longPeriodDays, boolean coupled, boolean hasThresholdValues) {
		// Seven rows in a fixed order, ending with the Polarization-Index row.
		ArrayList items = new ArrayList<>();
		// Null for any length that studyLabel does not list, and then the Period value gets no
		// suffix; 42 days, for example, adds the 6-week label.
		String studyName = studyLabel(longPeriodDays);
		items.add(new InfoRow("Period", "Week: last " + shortPeriodDays + " days; training period: last "
				+ longPeriodDays + " days" + (studyName == null ? "" : " – as " + studyName),
				"The whole training period: 32 days (Seiler & Kjerland 2006), 6 weeks (Neal 2013),"
						+ " 9 weeks (Stöggl & Sperlich 2014), 10 weeks (Muñoz 2014), 2 × 8 weeks"
						+ " (Filipas 2022), 5 months (Esteve-Lanao 2007). Treff et al. 2019 name no"
						+ " window."));
		items.add(new InfoRow("What is counted",
				"Time: every minute by its heart rate, from the activity threshold of your"
						+ " training-load method on; not the load (TRIMP) of the minutes",
				"Time, distance or whole sessions per zone, never load. Of 175 distributions,"
						+ " 120 were counted by heart-rate time; compare only distributions counted"
						+ " the same way (Sperlich et al. 2023). The same 32 days of 11 junior"
						+ " skiers: 75 / 8 / 17 % by sessions, 91 / 6 / 3 % by heart-rate minutes"
						+ " (Seiler & Kjerland 2006)"));
		// The zone-boundary value depends only on whether measured threshold values exist.
		items.add(new InfoRow("Zone boundaries",
				hasThresholdValues ? "Your measured VT1 and VT2" : "Estimated from your LT2, no laboratory values",
				"First and second lactate or ventilatory threshold (Treff et al. 2019)"));
		items.add(new InfoRow("Pattern", "Named by the order of your zone shares; polarized also needs"
				+ " a Polarization-Index above 2.00; high zone largest = high intensity [App-defined]",
				"The same order rules for 175 distributions of elite athletes: 89 pyramidal,"
						+ " 65 polarized, 8 threshold (Sperlich et al. 2023)"));
		// Uses the same flag meaning as the explanation text in intensityDistribution: coupled
		// means the training period is compared.
		items.add(new InfoRow("Compared with targets", coupled ? "The training period" : "The week",
				"The example splits of Treff et al. 2019 describe whole training periods"));
		items.add(new InfoRow("Match with the target", "Per zone share ÷ target or target ÷ share,"
				+ " whichever is smaller; overall the mean of the three [App-defined]",
				"No study grades it: intervention studies report the achieved shares next to"
						+ " the planned ones"));
		// The value states the display rule for the index; these rows only describe it and do not
		// enforce it.
		items.add(new InfoRow("Polarization-Index", "Shown only when your target split is polarized [App-defined]",
				"Above 2.00 polarized; up to 2.00 not to be read as more or less polarized;"
						+ " not defined with more high than low time (Treff et al. 2019)"));
		return items;
	}

	/** The HRV rows. */
	public static ArrayList hrvDefinitions(int averageDays, int rangeNights, boolean inLogSpace) {
		// Six rows, in the order the items are added below.
		ArrayList items = new ArrayList<>();
		// Only 7 and 3 days get study suffixes, and any other length is marked app-defined; for 5
		// days in log space this gives "5 days (HRV averaged as ln RMSSD) – no study used this
		// length [App-defined]".
		String averageText = averageDays + " days" + (inLogSpace ? " (HRV averaged as ln RMSSD)" : "")
				+ (averageDays == 7 ? " – as Plews 2012/2014, Vesterinen 2016, Javaloyes 2019/2020"
						: averageDays == 3 ? " – as Nuuttila 2017/2022" : " – no study used this length [App-defined]");
		items.add(new InfoRow("Value compared", "Plain average of your nights of the last " + averageText,
				"7-day average (Plews et al. 2012, 2014; Vesterinen 2016; Javaloyes 2019,"
						+ " 2020); 3-day average (Nuuttila 2017, 2022); single night against a 10-day"
						+ " reference (Kiviniemi 2007, 2010; da Silva 2019). No study used an"
						+ " exponentially weighted average."));
		// Exactly 28 names the rolling four weeks, 21 to 27 gets the baseline text, below 21 is
		// called shorter and above 28 longer than the studies' windows.
		items.add(new InfoRow("Normal range",
				"Rolling, your last " + rangeNights + " nights"
						+ (rangeNights == 28 ? " – as the rolling 4 weeks of Nuuttila 2022"
								: (rangeNights >= 21 && rangeNights < 28
										? " – within the 3–4-week baselines of the studies"
										: rangeNights < 21 ? " – shorter than the studies' 3–4 weeks [App-defined]"
										: " – longer than the studies' 3–4 weeks [App-defined]")),
				"Fixed 3–4-week baseline, renewed once halfway (Vesterinen 2016; Javaloyes 2019,"
						+ " 2020); rolling 4 weeks (Nuuttila 2022); rolling 10 days (Kiviniemi 2007,"
						+ " 2010)"));
		items.add(new InfoRow("Width", "Baseline ± 0.5 SD (standard deviation) of the ln values",
				"Mean ± 0.5 SD (Vesterinen 2016; Javaloyes 2019, 2020; Nuuttila 2022); mean"
						+ " − 1 SD (Kiviniemi 2007, 2010; da Silva 2019)"));
		items.add(new InfoRow("Nights needed", "At least 3 valid nights per 7 days, for the average and the range",
				"At least 3 recordings per week for a valid weekly average (Plews et al. 2014)"));
		items.add(new InfoRow("Measurement", "Your device during your sleep window",
				"Nightly values from a wrist device, 4 h from 30 min after sleep onset (Nuuttila 2022)"));
		// In log space the sentence ends after "training"; otherwise it adds the note on resting
		// HR.
		items.add(new InfoRow("What the result is used for",
				"Only shown to you. The app does not change your training"
						+ (inLogSpace ? "." : "; resting HR is read with the same method as HRV."),
				"It decided the training: outside the normal range only easy training until HRV"
						+ " was back in it, inside it the planned hard sessions (HRV-guided"
						+ " training, as summarised by Nuuttila et al. 2022). Compared with fixed"
						+ " plans this raised HRV more, resting HR not (standardised mean"
						+ " difference 0.50 and 0.04; Manresa-Rocamora et al. 2021, 8 studies,"
						+ " 199 participants). The decisions used HRV, not resting HR."));
		return items;
	}

	/** The study that used a training period of this length, or null. */
	public static String studyLabel(int days) {
		// Exact matches only: 32, 42, 63 and 70 days have labels, and every other length, 0 or
		// negative included, gives null.
		switch (days) {
			case 32:
				return "Seiler & Kjerland 2006 (32 days)";
			case 42:
				return "Neal et al. 2013 (6 weeks)";
			case 63:
				return "Stöggl & Sperlich 2014 (9 weeks)";
			case 70:
				return "Muñoz et al. 2014 (10 weeks)";
			default:
				return null;
		}
	}

	/** The HRV chart caption. */
	public static String hrvChartCaption(int averageDays, int baselineNights, boolean inLogSpace) {
		// The two window lengths are inserted as given, and the ln RMSSD note appears only in log
		// space.
		return "Dashed line: plain average of the nights of the last " + averageDays + " days"
				+ (inLogSpace ? " (mean of ln RMSSD, shown in ms)" : "")
				+ "; shown with at least 3 valid nights per 7 days (Plews et al. 2014). Solid line:"
				+ " your baseline, the centre of the normal range over " + baselineNights + " nights."
				+ " Plain averages as in the studies (Plews et al. 2012, 2014; Buchheit 2014;"
				+ " Nuuttila et al. 2022) [Peer-reviewed]; the window lengths are your settings.";
	}


}
