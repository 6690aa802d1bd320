/*
 * Keeps the help WebView on URLs that start with the prefix given at construction and hands every
 * other link to the system as an ACTION_VIEW intent.
 */
package app.background;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Keeps links under the help prefix in the WebView and opens all others externally. */
public final class HelpWebViewClient extends WebViewClient {
    public final org.cydarel.paiesque.HelpActivity activity;
    public HelpWebViewClient(org.cydarel.paiesque.HelpActivity o, String prefix) {
        activity=o;
        internalPrefix=prefix;
    }
    @Override public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        android.net.Uri uri=request.getUrl();
        // This is a plain string prefix test on the full URL; returning false lets the WebView
        // load the page itself.
        if (uri.toString().startsWith(internalPrefix)) return false;
        try { activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,uri)); } catch (Exception ignored) {}
        // True cancels the WebView load even when no app could open the link, because that
        // exception is swallowed above.
        return true;
    }
    public final String internalPrefix;
}
