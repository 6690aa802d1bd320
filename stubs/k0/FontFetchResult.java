// Stands for androidx.core's FontsContractCompat.FontInfo: result code and font file uri.
package k0;

import android.net.Uri;

public final class FontFetchResult {
    public final int statusCode;
    public final Uri uri;

    public FontFetchResult(int statusCode, Uri uri) {
        this.statusCode = statusCode;
        this.uri = uri;
    }
}
