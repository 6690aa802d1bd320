/*
 * Holds one table per graphics enum, mapping each constant's ordinal to a fixed case number for
 * switch statements. The static block fills the tables in turn: each array is created from its
 * enum's values() length and then filled, and each assignment catches NoSuchFieldError so a
 * constant absent at run time leaves its slot 0 rather than failing class loading. Ordinals never
 * assigned also read 0, which matches no case.
 */
package render;

import graphics.PaintStyle;
import graphics.StrokeCap;
import graphics.StrokeJoin;
import graphics.TextAlign;
import graphics.TextFontFamily;
import graphics.TextFontStyle;

/**
 * Switch indices for the text and paint enums.
 */
public abstract class EnumSwitchMaps {
    /**
     * TextFontFamily numbering is DEFAULT 1, MONOSPACE 2, SANS_SERIF 3, SERIF 4.
     */
    public static final int[] $SwitchMap$graphics$TextFontFamily = new int[TextFontFamily.values().length];
    /**
     * These finals are blank until the static block, which must assign each one exactly once
     * before any of its entries are set.
     */
    public static final int[] $SwitchMap$graphics$TextFontStyle;
    public static final int[] $SwitchMap$graphics$PaintStyle;
    public static final int[] $SwitchMap$graphics$StrokeJoin;
    public static final int[] $SwitchMap$graphics$StrokeCap;
    public static final int[] $SwitchMap$graphics$TextAlign;

    static {
        try {
            $SwitchMap$graphics$TextFontFamily[TextFontFamily.DEFAULT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$graphics$TextFontFamily[TextFontFamily.MONOSPACE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$graphics$TextFontFamily[TextFontFamily.SANS_SERIF.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$graphics$TextFontFamily[TextFontFamily.SERIF.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        // TextFontStyle numbering is BOLD 1, BOLD_ITALIC 2, ITALIC 3, NORMAL 4.
        $SwitchMap$graphics$TextFontStyle = new int[TextFontStyle.values().length];
        try {
            $SwitchMap$graphics$TextFontStyle[TextFontStyle.BOLD.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$graphics$TextFontStyle[TextFontStyle.BOLD_ITALIC.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$graphics$TextFontStyle[TextFontStyle.ITALIC.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$graphics$TextFontStyle[TextFontStyle.NORMAL.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        // PaintStyle has only FILL 1 and STROKE 2 here.
        $SwitchMap$graphics$PaintStyle = new int[PaintStyle.values().length];
        try {
            $SwitchMap$graphics$PaintStyle[PaintStyle.FILL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$graphics$PaintStyle[PaintStyle.STROKE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        // StrokeJoin is numbered BEVEL 1, ROUND 2, MITER 3, not alphabetically, so switches built
        // on it must use these exact numbers.
        $SwitchMap$graphics$StrokeJoin = new int[StrokeJoin.values().length];
        try {
            $SwitchMap$graphics$StrokeJoin[StrokeJoin.BEVEL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$graphics$StrokeJoin[StrokeJoin.ROUND.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$graphics$StrokeJoin[StrokeJoin.MITER.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        // StrokeCap numbering is BUTT 1, ROUND 2, SQUARE 3.
        $SwitchMap$graphics$StrokeCap = new int[StrokeCap.values().length];
        try {
            $SwitchMap$graphics$StrokeCap[StrokeCap.BUTT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$graphics$StrokeCap[StrokeCap.ROUND.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$graphics$StrokeCap[StrokeCap.SQUARE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        // TextAlign numbering is CENTER 1, LEFT 2, RIGHT 3.
        $SwitchMap$graphics$TextAlign = new int[TextAlign.values().length];
        try {
            $SwitchMap$graphics$TextAlign[TextAlign.CENTER.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$graphics$TextAlign[TextAlign.LEFT.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$graphics$TextAlign[TextAlign.RIGHT.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
    }
}
