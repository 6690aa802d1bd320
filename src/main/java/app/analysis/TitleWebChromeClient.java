/*
 * Copies each page title the WebView reports into the browser activity's title, so the title
 * follows the loaded page.
 */
package app.analysis;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.cydarel.paiesque.analysis.OnlineMapBrowserActivity;

public final class TitleWebChromeClient extends WebChromeClient {
    public final OnlineMapBrowserActivity activity;

    public TitleWebChromeClient(OnlineMapBrowserActivity onlineMapBrowserActivity) {
        this.activity = onlineMapBrowserActivity;
    }

    @Override
    public final void onReceivedTitle(WebView webView, String str) {
        this.activity.setTitle(str);
    }
}
