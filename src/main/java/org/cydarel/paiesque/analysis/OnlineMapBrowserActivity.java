/*
 * Opens the URL from the intent extra "initial_url" in a full-screen WebView built in code, with a
 * close button laid over its top-right corner. Link handling goes to MapLinkWebViewClient and page
 * titles to TitleWebChromeClient, and each is given this activity. The back key steps through the
 * WebView's history before it leaves the activity. Permission results for request code 1001 are
 * only logged.
 */
package org.cydarel.paiesque.analysis;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.analysis.MapLinkWebViewClient;
import app.analysis.TitleWebChromeClient;
import androidx.appcompat.app.AppCompatActivity;
import app.log.AppLogger;

/**
 * Activity for browsing online maps using WebView.
 * Provides a full-screen web browser for accessing online map services.
 */
public class OnlineMapBrowserActivity extends AppCompatActivity
    {
    public static final int RESULT_NONE = RESULT_CANCELED;  // Same as RESULT_CANCELED

    /** WebView for displaying online map content. */
    public WebView webView;

    @Override
    public final void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        String initialUrl = getIntent().getStringExtra("initial_url");
        // With no URL there is nothing to show, so the activity finishes and returns before any
        // view is created, which leaves webView unset.
        if (initialUrl == null)
            {
            finish();
            return;
            }

        android.widget.FrameLayout rootLayout = new android.widget.FrameLayout(this);
        webView = new WebView(this);

        rootLayout.addView(webView, new android.widget.FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        android.widget.ImageButton closeButton = new android.widget.ImageButton(this);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // ARGB value: alpha 0x88 (136 of 255, about 53% opaque) over black, so the page stays
        // partly visible behind the button.
        closeButton.setBackgroundColor(0x88000000);
        // Padding and margins are in raw pixels, not dp, so the button's size varies with screen
        // density.
        closeButton.setPadding(16, 16, 16, 16);
        closeButton.setOnClickListener(v -> finish());

        android.widget.FrameLayout.LayoutParams closeParams = new android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
        closeParams.gravity = Gravity.TOP | Gravity.END;
        closeParams.setMargins(16, 16, 16, 16);
        // Added after the WebView, so in the FrameLayout's drawing order it sits on top of the web
        // content.
        rootLayout.addView(closeButton, closeParams);

        setContentView(rootLayout);

        // Scripts are off, so pages that need JavaScript will not run their interactive parts
        // here.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch-zoom stays available through the built-in controls while the on-screen zoom
        // buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);

        webView.setWebViewClient(new MapLinkWebViewClient(this));
        webView.setWebChromeClient(new TitleWebChromeClient(this));

        webView.loadUrl(initialUrl);
        }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)
        {
        // Back first pops the WebView's history; only when there is no earlier page does the
        // default handling finish the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
            {
            webView.goBack();
            return true;
            }
        return super.onKeyDown(keyCode, event);
        }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001)
            {
            // grantResults can be empty if the request was interrupted, which is why its length is
            // checked before index 0 is read.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                AppLogger.debug("OnlineMapBrowserActivity", "Notification permission granted");
                }
            else
                {
                AppLogger.debug("OnlineMapBrowserActivity", "Notification permission denied");
                }
            }
        }
    }
