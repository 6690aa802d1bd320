package app.background;

import app.chart2.InfoSection;

/**
 * Maps each InfoSection ordinal to a case number from 1 to 5. Constants not listed stay 0 and fall
 * to default.
 */
public abstract class ModeSwitchMap {
    public static final int[] $SwitchMap$app$chart2$InfoSection = new int[InfoSection.values().length];

    static {
        // A constant missing at runtime throws NoSuchFieldError. Catching it lets the remaining
        // entries still load.
        try {
            $SwitchMap$app$chart2$InfoSection[InfoSection.METHOD.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$app$chart2$InfoSection[InfoSection.ACWR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$app$chart2$InfoSection[InfoSection.POLARIZED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$app$chart2$InfoSection[InfoSection.SLEEP.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$app$chart2$InfoSection[InfoSection.PROFILE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
    }
}
