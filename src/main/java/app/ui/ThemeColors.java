package app.ui;

import android.view.View;

import com.google.android.material.color.MaterialColors;

/** Theme colours for views built in code. */
public final class ThemeColors {
    private ThemeColors() {
    }

    /** The colour a theme attribute (e.g. colorOnSurface) resolves to in the view's theme. */
    public static int resolveAttrColor(View view, int attribute) {
        return MaterialColors.getColor(view, attribute);
    }
}
