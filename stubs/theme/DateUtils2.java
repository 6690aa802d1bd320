package theme;

import android.content.Context;
import android.util.TypedValue;

/** Stands for Material's MaterialAttributes.resolve: a theme attribute, or null when unset. */
public final class DateUtils2 {
    private DateUtils2() {
    }

    public static TypedValue resolveAttribute(Context context, int attribute) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attribute, value, true) ? value : null;
    }
}
