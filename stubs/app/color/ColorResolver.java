package app.color;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** Stands for androidx ContextCompat.getColor (the legend/notification styles read colours through it). */
public final class ColorResolver {
    private ColorResolver() {}

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
