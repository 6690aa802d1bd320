package font;

import android.graphics.Typeface;

/** Stands for androidx.core's ResourcesCompat.FontCallback. */
public interface FontCallback {
    void onFontLoaded(Typeface typeface);
}
