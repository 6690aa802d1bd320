// Stands for emoji2's FontRequestEmojiCompatConfig.FontRequestMetadataLoader as the shrunk load
// step (app.runnables.DispatchRunnable case 4) reads it: context (a), font provider helper (c),
// lock (d), callback (h), retrieveFontInfo (c()) and cleanUp (b()).
package androidx.emoji2.text;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

public class r_2 {
    public final Context a;
    public final FontRequest request;
    public final ua.ProgressTracker c = new ua.ProgressTracker();
    public final Object d = new Object();
    public bc.LoadCallback h;

    public r_2(Context context, FontRequest request) {
        this.a = context.getApplicationContext();
        this.request = request;
    }

    /** Fetches the font of the request; a family-level failure is reported as its status. */
    public k0.FontFetchResult c() throws PackageManager.NameNotFoundException {
        FontsContractCompat.FontFamilyResult result = FontsContractCompat.fetchFonts(a, null, request);
        if (result.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_OK) {
            return new k0.FontFetchResult(result.getStatusCode(), null);
        }
        FontsContractCompat.FontInfo[] fonts = result.getFonts();
        if (fonts == null || fonts.length == 0) {
            return new k0.FontFetchResult(1, null);
        }
        return new k0.FontFetchResult(fonts[0].getResultCode(), fonts[0].getUri());
    }

    /** Drops the callback once loading has finished either way. */
    public void b() {
        synchronized (d) {
            h = null;
        }
    }
}
