// Stands for androidx.core's TypefaceCompat.createFromFontInfo: a typeface from the first usable
// fetched font file.
package f0;

import android.content.Context;
import android.graphics.Typeface;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public final class TypefaceBuilder {
    private TypefaceBuilder() {
    }

    public static Typeface build(Context context, k0.FontFetchResult[] fonts, int style) {
        // Ignores each font's weight and italic flags, which androidx.core uses to pick the
        // best-matching font.
        for (k0.FontFetchResult font : fonts) {
            if (font.statusCode != 0 || font.uri == null) continue;
            try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(font.uri, "r")) {
                if (pfd == null) continue;
                Typeface typeface = new Typeface.Builder(pfd.getFileDescriptor()).build();
                if (typeface != null) return Typeface.create(typeface, style);
            } catch (IOException e) {
                // the next font is tried
            }
        }
        return null;
    }
}
