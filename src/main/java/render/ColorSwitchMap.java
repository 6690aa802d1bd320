/*
 * Maps each BasicColor ordinal to a fixed case number for switch statements over that enum: BLACK
 * 1, BLUE 2, GREEN 3, RED 4, TRANSPARENT 5, WHITE 6. Each assignment catches NoSuchFieldError, so
 * a constant missing at run time leaves its slot 0 instead of failing class initialisation.
 */
package render;

import graphics.BasicColor;

/**
 * Switch indices for {@link BasicColor} constants.
 */
public abstract class ColorSwitchMap {
    /**
     * Sized from values() so every ordinal is in range; ordinals with no assignment read 0.
     */
    public static final int[] $SwitchMap$graphics$BasicColor = new int[BasicColor.values().length];

    static {
        try {
            $SwitchMap$graphics$BasicColor[BasicColor.BLACK.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$graphics$BasicColor[BasicColor.BLUE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$graphics$BasicColor[BasicColor.GREEN.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$graphics$BasicColor[BasicColor.RED.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$graphics$BasicColor[BasicColor.TRANSPARENT.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$graphics$BasicColor[BasicColor.WHITE.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {}
    }
}
