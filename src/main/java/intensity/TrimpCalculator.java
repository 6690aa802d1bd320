/*
 * Builds per-heart-rate TRIMP weight tables and a three-zone lookup, then integrates heart-rate
 * samples into total and per-zone TRIMP and time. The settings constructor runs fromSettings,
 * which derives every parameter and calls the full constructor, and the private constructor then
 * takes over that instance's fields. The full constructor fills zoneWeights and zoneIndex for
 * 30..250 bpm once; computeTrimpFromSamples and zoneOf only read them. Static helpers compute zone
 * thresholds and forward label and legend lookups.
 */
package intensity;

import java.time.format.DateTimeFormatter;
import java.util.Locale;

import app.core.DispatchHolder;
import app.core.SettingsStore;
import app.device.ExpFit;
import app.log.AppLogger;
import app.util.AppUtil;
import app.zones.DateUtils2;
import app.trimp.TrimpModel;

public final class TrimpCalculator {
    
    public final int restHr;
    public final double lactateThresholdHr;
    public final double vt1;
    public final double vt2;
    public final double ltPercent;
    public final double hrrLinearA;
    public final double hrrExpB;
    public final ExpFit labProfile;
    public final double maxHr;

    public final int zone1MinHr, zone2MinHr, zone3MinHr, zone4MinHr;

    public final TrimpModel lactateModel;

    public final int boundary1;
    public final int boundary2;
    
    public final double[][] zoneWeights;

    public final int[] zoneIndex;

    public TrimpCalculator(int restHr, int maxHr, SettingsStore s) {
        this(fromSettings(restHr, maxHr, s));
    }

    // Takes over the fields of an instance built from the settings.
    private TrimpCalculator(TrimpCalculator source) {
        this.restHr = source.restHr;
        this.lactateThresholdHr = source.lactateThresholdHr;
        this.vt1 = source.vt1;
        this.vt2 = source.vt2;
        this.ltPercent = source.ltPercent;
        this.hrrLinearA = source.hrrLinearA;
        this.hrrExpB = source.hrrExpB;
        this.labProfile = source.labProfile;
        this.maxHr = source.maxHr;
        this.zone1MinHr = source.zone1MinHr;
        this.zone2MinHr = source.zone2MinHr;
        this.zone3MinHr = source.zone3MinHr;
        this.zone4MinHr = source.zone4MinHr;
        this.lactateModel = source.lactateModel;
        this.boundary1 = source.boundary1;
        this.boundary2 = source.boundary2;
        this.zoneWeights = source.zoneWeights;
        this.zoneIndex = source.zoneIndex;
    }

    public TrimpCalculator(int restHr, int maxHr, double ltHr, double ltPercent,
                            double banisterB, double labA, double labB, ExpFit labFit,
                            double chengK, int z1, int z2, int z3, int z4,
                            double vt1, double vt2, TrimpModel model) {
        this.restHr = restHr;
        this.lactateThresholdHr = ltHr;
        this.vt1 = vt1;
        this.vt2 = vt2;
        // Derived from VT2 when both values are positive, e.g. vt2 170 with maxHr 200 gives 85.0;
        // otherwise the passed ltPercent is kept.
        this.ltPercent = (vt2 > 0 && maxHr > 0) ? (vt2 / maxHr) * 100.0 : ltPercent;
        this.hrrLinearA = labA;
        this.hrrExpB = labB;
        this.labProfile = labFit;
        this.maxHr = chengK;
        this.zone1MinHr = z1;
        this.zone2MinHr = z2;
        this.zone3MinHr = z3;
        this.zone4MinHr = z4;
        this.lactateModel = model;

        // For instances built by fromSettings, labA is 0.86 only for gender "female" and 0.64
        // otherwise, so this flag is true exactly for that gender; the two returned bounds become
        // boundary1 and boundary2, which drive zoneIndex and the ramp splitting.
        final int[] b = DateUtils2.zoneBounds((int) Math.round(vt1),
                (int) Math.round(vt2),
                ltHr,
                labA > 0.75);
        boundary1 = b[0];
        boundary2 = b[1];
        DateTimeFormatter.ofPattern("yyyy-MM-dd");

        // Values are in the format string's order; args[3] logs the passed ltPercent, not the
        // VT2-derived field, and the last two entries are fixed text and 0.25.
        Object[] args = new Object[13];
        args[0] = restHr;
        args[1] = maxHr;
        args[2] = ltHr;
        args[3] = ltPercent;
        args[4] = vt1;
        args[5] = vt2;
        args[6] = banisterB;
        args[7] = labA;
        args[8] = labB;
        args[9] = labFit == null
                ? "none (no lab profile)"
                : String.format(Locale.US, "%.3f·e^(%.3f·ΔHR)",
                        labFit.amplitude, labFit.decayRate);
        args[10] = chengK;
        args[11] = "hrr_exp";
        args[12] = 0.25;
        AppLogger.verbose("TrimpCalculator", String.format(
                "TrimpCalculator initialized: rest=%d, max=%d, LT=%.1f bpm, LT%%=%.1f, VT1=%.1f, VT2=%.1f, β(deprecated)=%.3f, a=%.2f, b=%.2f, TRIMPi y=%s, PAI cal=%.2f (method: %s), K_LTTRIMP=%.2f",
                args));

        // Per-second weights for heart rates 30..250 bpm, one row per method.
        zoneWeights = new double[4][221];
        // 221 entries cover 30..250 bpm inclusive, the same range as each weight row.
        zoneIndex = new int[221];

        // Index is hr - 30, so 30 bpm maps to 0 and 250 bpm to 220.
        for (int hr = 30; hr <= 250; hr++) {
            final int idx = hr - 30;
            // Row 0 (method 1) takes the model's weight relative to z1, scaled by 0.25 and divided
            // by 60 to give a per-second value, and is zero below z1.
            zoneWeights[0][idx] = (hr < z1)
                    ? 0.0
                    : model.weight(hr, z1) * 0.25 / 60.0;
            // Row 1 uses the heart-rate reserve fraction, e.g. rest 60, max 200, hr 130 gives z =
            // 0.5 and weight labA·0.5·e^(labB·0.5)/60; maxHr must exceed restHr for z to be
            // finite.
            if (hr < z2) {
                zoneWeights[1][idx] = 0.0;
            } else {
                final double z = (double) (hr - restHr) / (double) (maxHr - restHr);
                zoneWeights[1][idx] = (z <= 0.0)
                        ? 0.0
                        : ((labA * z) * Math.exp(labB * z)) / 60.0;
            }
            // Row 2 uses the fitted lab curve amplitude·z·e^(decayRate·z) and stays zero whenever
            // no lab profile exists.
            if (hr < z3) {
                zoneWeights[2][idx] = 0.0;
            } else {
                final double z = (double) (hr - restHr) / (double) (maxHr - restHr);
                zoneWeights[2][idx] = (z <= 0.0 || labFit == null)
                        ? 0.0
                        : Math.exp(labFit.decayRate * z) * labFit.amplitude * z / 60.0;
            }
            // Row 3 scales the lactate-excess weight by chengK and the shared normalizer;
            // fromSettings passes the PAI calibration value in the chengK position.
            if (hr < z4) {
                zoneWeights[3][idx] = 0.0;
            } else {
                final double reserveFrac =
                        (double) (hr - restHr) / (double) (maxHr - restHr);
                zoneWeights[3][idx] = LactateWeighting.excessWeight(reserveFrac)
                        * (chengK * LactateWeighting.LACTATE_NORMALIZER) / 60.0;
            }
            // Zone 0 below boundary1, zone 1 from boundary1 up to boundary2, zone 2 from boundary2
            // upward; with bounds 140 and 165, 150 bpm falls in zone 1.
            zoneIndex[idx] = (hr < boundary1)
                    ? 0
                    : ((hr < boundary2)
                    ? 1
                            : 2);
        }
        AppLogger.verbose("TrimpCalculator",
                "Caches initialized (Lactate TRIMP now uses lactate-excess)");
    }

    /**
     * Needs exactly four manual lactate values; any other result gives null, which leaves weight
     * row 2 all zero.
     */
    public static ExpFit buildLabProfile(int restHr, int maxHr, SettingsStore s) {
        final double[] v = s.getManualLactateProfile();
        if (v == null || v.length != 4) return null;
        return ExpFit.fitExponential(
                restHr, maxHr,
                s.getEffectiveVt1(),
                s.getEffectiveVt2(),
                v[0], v[1], v[2], v[3]);
    }

    /**
     * Reads every parameter from the settings and passes them by position to the full constructor.
     */
    private static TrimpCalculator fromSettings(int restHr, int maxHr, SettingsStore s) {
        ExpFit labFit = buildLabProfile(restHr, maxHr, s);

        // VT2 comes from the manual profile only when that profile is enabled and the value is
        // positive; otherwise it is computed from fitness and maxHr.
        int vt2 = s.isManualProfileEnabled()
                ? s.getEffectiveVt2() : 0;
        vt2 = (vt2 > 0) ? vt2 : AppUtil.computeBpm(s.getFitness(), maxHr);
        double lactateThresholdHr = vt2;
        double lactateThresholdPercentage = AppUtil.mapPercentToRange(s.getFitness());

        double banisterBParam;
        synchronized (s) {
            // Fallback shrinks linearly with fitness inside [0.04, 0.11], e.g. fitness 50 gives
            // 0.11 - 0.035 = 0.075; the stored cheng_beta is clamped to the same range.
            double rawRatio = s.getFitness() / 100.0;
            double fallbackVal = Math.max(0.04, Math.min(0.11, 0.11 - rawRatio * 0.07));
            banisterBParam = Math.max(0.04, Math.min(0.11,
                    s.getDoubleSetting(fallbackVal, "cheng_beta")));
        }
        double hrrLinearA = "female".equals(s.getGender()) ? 0.86 : 0.64;

        double chengK      = s.getBanisterB();

        double paiCal   = s.getPaiCalibration();


        final int z1 = s.getTrimpThreshold(1);
        final int z2 = s.getTrimpThreshold(2);
        final int z3 = s.getTrimpThreshold(3);
        final int z4 = s.getTrimpThreshold(4);

        final double vt1Stored = s.getEffectiveVt1();
        final double vt2Stored = s.getEffectiveVt2();

        int banisterWorkoutHr;
        if (s.isManualProfileEnabled()) {
            int vt2Raw = s.getEffectiveVt2();
            banisterWorkoutHr = (vt2Raw > 0) ? vt2Raw :
                    AppUtil.computeBpm(s.getFitness(), maxHr);
        } else {
            banisterWorkoutHr = AppUtil.computeBpm(s.getFitness(), maxHr);
        }

        final int vt1Raw = s.getEffectiveVt1();
        final int vt2Checked = s.getEffectiveVt2();
        // The stored VT2 is the anchor only when both effective VT1 and VT2 are positive, whether
        // or not the manual profile is enabled; otherwise the fitness-based heart rate is used.
        double intensityAnchor = (vt1Raw <= 0
                || vt2Checked <= 0)
                ? banisterWorkoutHr
                : vt2Checked;

        final int fitness = s.getFitness();
        double trimpA, trimpB, trimpC, trimpD;
        final double[] mp = s.getManualLactateProfile();
        // Without four manual values, the fitness curve fills A, C and D, and B is set to 0.
        if (mp == null || mp.length != 4) {
            final double[] curve = AppUtil.interpolateTrimpCurve(fitness);
            trimpA = curve[0];
            trimpB = 0.0;
            trimpC = curve[1];
            trimpD = curve[2];
        } else {
            trimpA = mp[0];
            trimpB = mp[1];
            trimpC = mp[2];
            trimpD = mp[3];
        }
        TrimpModel lactateModel = TrimpModel.create(
                s.getLactateModel(),
                restHr,
                intensityAnchor,
                vt1Raw,
                maxHr,
                trimpA, trimpB, trimpC, trimpD);

        // By position, banisterBParam fills banisterB, hrrLinearA fills labA, chengK fills labB,
        // and paiCal fills chengK.
        return new TrimpCalculator(
                restHr,
                maxHr,
                lactateThresholdHr,
                lactateThresholdPercentage,
                banisterBParam,
                hrrLinearA,
                chengK,
                labFit,
                paiCal,
                z1, z2, z3, z4,
                vt1Stored,
                vt2Stored,
                lactateModel);
    }

    /**
     * Expects target to hold a long[] of times and delegate an int[] of heart rates; other types
     * fail the casts, and fewer than two times give an all-zero summary.
     */
    public MetricSummary computeTrimp(DispatchHolder timeSeries, int method) {
        long[] times = (long[]) timeSeries.target;
        if (times.length < 2) {
            return new MetricSummary(
                    0,
                    0, 0, 0,
                    0, 0, 0);
        }
        double[] timesDbl = new double[times.length];
        for (int i = 0; i < timesDbl.length; i++) {
            timesDbl[i] = (double) times[i];
        }
        int[] heartRate = (int[]) timeSeries.delegate;
        return computeTrimpFromSamples(timesDbl, heartRate, method);
    }

    /**
     * Times must be at least as long as hr; each consecutive sample pair is one segment, scored
     * either whole or split at zone boundaries.
     */
    public MetricSummary computeTrimpFromSamples(double[] times, int[] hr, int method) {
        if (hr.length < 2) {
            return new MetricSummary(
                    0,
                    0, 0, 0,
                    0, 0, 0);
        }
        // Method must be 1..4 to select a weight row and its minimum-heart-rate setting.
        final int methodIndex = method - 1;

        // Seconds and TRIMP per zone, plus the overall TRIMP.
        double[] zoneTime = new double[3];
        double[] zoneTrimp = new double[3];
        double totalTrimp = 0.0;

        for (int i = 1; i < hr.length; i++) {
            double dt = times[i] - times[i - 1];
            // Gaps that are non-positive or longer than 300 s add neither time nor TRIMP.
            if (dt <= 0 || dt > 5 * 60) continue;
            int h1 = hr[i - 1];
            int h2 = hr[i];

            int minHrRequired = switch (methodIndex) {
                case 0 -> zone1MinHr;
                case 1 -> zone2MinHr;
                case 2 -> zone3MinHr;
                case 3 -> zone4MinHr;
                default -> restHr;
            };

            final double[][] wRef = zoneWeights;
            double deltaHr = h2 - h1;
            double absDeltaHr = Math.abs(deltaHr);
            boolean flat = absDeltaHr < 0.001;
            boolean shortSegment = dt <= 5.0;
            // Flat or short segments are scored at the rounded mean, e.g. 140 and 143 bpm give
            // 141.5, which rounds to 142, all in one zone.
            if (flat || shortSegment) {
                int avgHr = (int) Math.round((h1 + h2) / 2.0);

                // Time below the method's minimum heart rate is left out of the zone times as well
                // as the TRIMP.
                if (avgHr >= minHrRequired) {
                    final int z = zoneOf(avgHr);
                    double w;
                    // Rates below 30 bpm weigh zero and rates above 250 use the 250 bpm weight,
                    // matching zoneOf's clamping.
                    if (avgHr < 30) {
                        w = 0.0;
                    } else {
                        int idx = Math.min(avgHr, 250) - 30;
                        w = wRef[methodIndex][idx];
                    }
                    final double segTrimp = w * dt;

                    zoneTime[z] += dt;
                    zoneTrimp[z] += segTrimp;
                    totalTrimp += segTrimp;
                }
                continue;
            }
            // Split the linear ramp where it crosses a zone boundary.
            double slope = deltaHr / dt;
            // cursor counts seconds into the segment and hrAtCursor is the interpolated rate
            // there.
            int curZone = zoneOf((int) Math.round((double) h1));
            double cursor = 0.0;
            double hrAtCursor = h1;

            // The 1 ms tolerance keeps rounding from creating a near-empty final piece.
            while (cursor < dt - 0.001) {
                double nextBoundaryHr;
                int nextZone;
                // Rising ramps look for the next boundary above, falling ramps for the next
                // boundary below; NaN means no further crossing, so the rest of the segment stays
                // in one zone.
                if (slope > 0) {
                    if (curZone == 0 && boundary1 > hrAtCursor + 0.001) {
                        nextBoundaryHr = boundary1;
                        nextZone = 1;
                    } else if (curZone == 1 && boundary2 > hrAtCursor + 0.001) {
                        nextBoundaryHr = boundary2;
                        nextZone = 2;
                    } else {
                        nextBoundaryHr = Double.NaN;
                        nextZone = curZone;
                    }
                } else {
                    if (curZone == 2 && boundary2 < hrAtCursor - 0.001) {
                        nextBoundaryHr = boundary2;
                        nextZone = 1;
                    } else if (curZone == 1 && boundary1 < hrAtCursor - 0.001) {
                        nextBoundaryHr = boundary1;
                        nextZone = 0;
                    } else {
                        nextBoundaryHr = Double.NaN;
                        nextZone = curZone;
                    }
                }

                double segEnd;
                if (!Double.isNaN(nextBoundaryHr)) {
                    // Time to reach the boundary is its distance divided by the slope, capped at
                    // the segment end; e.g. 130 to 150 bpm over 20 s with boundary1 140 crosses at
                    // 10 s.
                    double tNext = cursor + (nextBoundaryHr - hrAtCursor) / slope;
                    segEnd = Math.min(tNext, dt);
                } else {
                    segEnd = dt;
                }

                double segDt = segEnd - cursor;
                if (segDt > 0.001) {
                    // Each piece is scored at its rounded mid-rate; in that example the pieces
                    // score at 135 bpm in zone 0 and 145 bpm in zone 1.
                    int segHr = (int) Math.round((slope * segDt + hrAtCursor + hrAtCursor) / 2.0);
                    if (segHr >= minHrRequired) {
                        double w;
                        if (segHr < 30) {
                            w = 0.0;
                        } else {
                            int idx = Math.min(segHr, 250) - 30;
                            w = wRef[methodIndex][idx];
                        }
                        double segTrimp = w * segDt;

                        zoneTime[curZone] += segDt;
                        zoneTrimp[curZone] += segTrimp;
                        totalTrimp += segTrimp;
                    }
                }

                cursor = segEnd;
                // After a crossing the rate snaps to the boundary and the zone steps once;
                // otherwise both are recomputed from the line, which ends the loop because segEnd
                // equals dt.
                if (!Double.isNaN(nextBoundaryHr)) {
                    hrAtCursor = nextBoundaryHr;
                    curZone = nextZone;
                } else {
                    hrAtCursor = h1 + slope * cursor;
                    curZone = zoneOf((int) Math.round(hrAtCursor));
                }
            }
        }
        // Argument order is total TRIMP, the three zone times, then the three zone TRIMPs, the
        // same order as the all-zero returns.
        return new MetricSummary(
                totalTrimp,
                zoneTime[0],
                zoneTime[1],
                zoneTime[2],
                zoneTrimp[0],
                zoneTrimp[1],
                zoneTrimp[2]);
    }

    /**
     * Clamps to the table range: below 30 bpm is zone 0 and above 250 bpm takes 250's zone.
     */
    public int zoneOf(int hr) {
        if (hr < 30) return 0;
        int idx = Math.min(hr, 250) - 30;
        return zoneIndex[idx];
    }

    /**
     * The zone thresholds {low/moderate, moderate/high} in bpm for these resting and maximum heart
     * rates and the stored profile, or null when no heart-rate reserve lies between them.
     */
    public static int[] findThresholds(int restHr, int maxHr, SettingsStore s) {
        if (restHr <= 0 || maxHr <= restHr) return null;
        // Builds a full calculator, weight tables included, only to read its two boundaries.
        TrimpCalculator calc = new TrimpCalculator(restHr, maxHr, s);
        return new int[]{calc.boundary1, calc.boundary2};
    }

    // Names the legend texts (app.device.LegendTask) use for the threshold helpers.

    /** The scoring threshold in bpm for a threshold-method key ("hrrest", "50_hrmax", "30_hrr", ...). */
    public static int scoringThreshold(int restHr, int maxHr, String method) {
        return zones.ThresholdCalculator.threshold(restHr, maxHr, method);
    }

    public static String thresholdLabel(String method) {
        return app.healthconnect.AppUtils.getZoneLabel(method);
    }

    public static chart.LegendItem buildComparisonText(java.util.ArrayList rows) {
        return app.healthconnect.AppUtils.buildComparisonText(rows);
    }
}
