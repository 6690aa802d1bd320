/*
 * Maps each Direction ordinal to a case number from 1 to 6 for AUTO, AUTO_DOWN, RIGHT, LEFT, UP
 * and DOWN; ordinals of any other constants stay 0.
 */
package app.ui.dirmap;

import app.layout.Direction;

/**
 * Case numbers for switches over {@link Direction}, indexed by ordinal.
 */
public abstract class DirectionSwitchMap {

    public static final int[] $SwitchMap$app$layout$Direction = new int[Direction.values().length];

    static {
        // Each entry sits in its own try, so if a constant is missing from Direction at run time,
        // the NoSuchFieldError is caught and only that slot stays 0.
        try {
            $SwitchMap$app$layout$Direction[Direction.AUTO.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$layout$Direction[Direction.AUTO_DOWN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$layout$Direction[Direction.RIGHT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$layout$Direction[Direction.LEFT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$layout$Direction[Direction.UP.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$layout$Direction[Direction.DOWN.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
    }
}
