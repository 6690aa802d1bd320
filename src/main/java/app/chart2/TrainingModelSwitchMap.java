/*
 * Maps each TrainingModel's ordinal to a case number from 1 to 4 for switch statements. Slots for
 * any constant not set here stay 0. A NoSuchFieldError for a missing constant is caught, so
 * loading the class still succeeds.
 */
package app.chart2;

public abstract class TrainingModelSwitchMap {
    public static final int[] $SwitchMap$app$chart2$TrainingModel = new int[TrainingModel.values().length];

    static {
        try {
            $SwitchMap$app$chart2$TrainingModel[TrainingModel.LT_TRIMP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$app$chart2$TrainingModel[TrainingModel.BANISTER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$app$chart2$TrainingModel[TrainingModel.ITRIMP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$app$chart2$TrainingModel[TrainingModel.PAI.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}
