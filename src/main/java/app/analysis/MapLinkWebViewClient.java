/*
 * Intercepts WebView navigation. Any URL whose text ends in ".map" is handed to MapDownloadService
 * instead of loading in the page. On the way, the code may ask for notification permission so the
 * download can keep showing progress after the screen closes. All other URLs return false and load
 * normally.
 */
package app.analysis;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.compat.PermissionHelper;
import app.dispatch.DialogActionListener;
import app.health.HealthSharingHelper;
import org.cydarel.paiesque.analysis.MapDownloadService;
import org.cydarel.paiesque.analysis.OnlineMapBrowserActivity;

public final class MapLinkWebViewClient extends WebViewClient {
    public final OnlineMapBrowserActivity activity;

    public MapLinkWebViewClient(OnlineMapBrowserActivity onlineMapBrowserActivity) {
        this.activity = onlineMapBrowserActivity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String str) {
        // The test is case-insensitive and applies to the whole URL string, so a link with a query
        // string after ".map" is not intercepted.
        if (str.toLowerCase().endsWith(".map")) {
            int i = OnlineMapBrowserActivity.RESULT_NONE;
            String lastPathSegment = Uri.parse(str).getLastPathSegment();
            // A URL with no usable last path segment still gets the file name "map.map".
            if (lastPathSegment == null || lastPathSegment.isEmpty()) {
                lastPathSegment = "map.map";
            }
            final String str2 = str;
            final String str3 = lastPathSegment;
            final OnlineMapBrowserActivity onlineMapBrowserActivity = this.activity;
            boolean keepOpen = false;
            // A non-zero result means the permission is not granted. If a rationale should be
            // shown, a dialog is opened whose Allow button goes to DialogActionListener code 4.
            // Otherwise the permission is requested directly with request code 1001.
            if (HealthSharingHelper.checkSelfPermission(onlineMapBrowserActivity, "android.permission.POST_NOTIFICATIONS") != 0) {
                if (PermissionHelper.shouldShowRationale(onlineMapBrowserActivity, "android.permission.POST_NOTIFICATIONS")) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(onlineMapBrowserActivity);
                    builder.setTitle("Notification Permission");
                    builder.setMessage("To continue downloads when you leave this screen, please allow notifications.");
                    builder.setPositiveButton("Allow", new DialogActionListener(
                            4, onlineMapBrowserActivity));
                    builder.setNegativeButton("Cancel", null);
                    builder.show();
                    keepOpen = true;
                } else {
                    HealthSharingHelper.requestPermissionsSafely(onlineMapBrowserActivity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 1001);
                }
            }
            // The service is started whatever the permission outcome, and it receives the original
            // URL plus the chosen file name.
            Intent intent = new Intent(onlineMapBrowserActivity, MapDownloadService.class);
            intent.putExtra("url", str2);
            intent.putExtra("fileName", str3);
            onlineMapBrowserActivity.startService(intent);
            // Closes straight away unless the rationale dialog is showing. The download carries on in the service.
            if (!keepOpen) {
                onlineMapBrowserActivity.finish();
            }
            // Returning true tells the WebView not to load this URL itself.
            return true;
        }
        return false;
    }
}
