/*
 * Builds, once when the class loads, a lookup table sized to the AnalysisMode constants, so a
 * switch on table[mode.ordinal()] gets fixed case numbers.
 */
package app.background;

import app.chart2.AnalysisMode;

/**
 * Maps each AnalysisMode ordinal to a case number from 1 to 5. Constants not listed stay 0 and fall
 * to default.
 */
public abstract class ModeSwitchMap {
    public static final int[] $SwitchMap$app$chart2$InfoSection = new int[AnalysisMode.values().length];

    static {
        // Each entry has its own try, so a NoSuchFieldError for one constant leaves the others
        // filled.
        try {
            $SwitchMap$app$chart2$InfoSection[AnalysisMode.METHOD.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$app$chart2$InfoSection[AnalysisMode.ACWR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$app$chart2$InfoSection[AnalysisMode.POLARIZED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$app$chart2$InfoSection[AnalysisMode.SLEEP.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$app$chart2$InfoSection[AnalysisMode.PROFILE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
    }
}
