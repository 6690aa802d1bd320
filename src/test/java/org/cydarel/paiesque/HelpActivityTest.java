/*
 * Robolectric tests of HelpActivity. The first test opens it from MainActivity's menu and checks
 * that help.html is loaded as data with the asset base URL and its ${textColor} placeholder filled
 * in. The second starts it with an "anchor" extra and checks that the page is written to
 * cache/help.html and loaded by file URL with that fragment. It also checks that the WebViewClient
 * keeps links within the page but sends outside links to an ACTION_VIEW intent.
 */
package org.cydarel.paiesque;

import static org.cydarel.paiesque.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /** The menu opens the help page: help.html with the theme's colours filled in. */
    @Test
    public void menuHelpShowsTheHelpPageInTheThemeColours() throws Exception {
        AppHost.pastFirstRun();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_help);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // The page is loaded as data, so the base URL makes relative links and assets resolve
        // against the app's assets folder.
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(page.webView).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", shown.baseUrl);
        assertTrue(shown.data.contains("id=\"ewma-acwr\""));
        // A placeholder left in the data would mean the theme colours were not filled in.
        assertFalse(shown.data.contains("${textColor}"));
    }

    /** With an anchor the page is written to cache/help.html and opened at the anchor; other links leave the app. */
    @Test
    public void anchorOpensThePageAtItsSectionAndOutsideLinksGoToTheBrowser() throws Exception {
        AppHost.pastFirstRun();
        HelpActivity page = Robolectric.buildActivity(HelpActivity.class,
                new Intent(AppHost.app(), HelpActivity.class).putExtra("anchor", "ewma-acwr")).setup().get();
        File cached = new File(page.getCacheDir(), "help.html");
        String url = Uri.fromFile(cached).toString();
        // The page is written and loaded asynchronously, so this polls for up to 5000 ms for the
        // URL with its fragment.
        assertTrue(until(() -> (url + "#ewma-acwr").equals(shadowOf(page.webView).getLastLoadedUrl()), 5000));
        assertTrue(new String(Files.readAllBytes(cached.toPath()), "UTF-8").contains("id=\"ewma-acwr\""));

        android.webkit.WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // false lets the WebView load a link to its own page; true means the app handled the link
        // and started an activity.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, request(url + "#trends")));
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request("https://example.org/paper")));
        Intent outside = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/paper", outside.getDataString());
    }

    /**
     * A main-frame GET with a gesture and no redirect, with fixed answers; only the URL changes
     * between calls.
     */
    private static android.webkit.WebResourceRequest request(String url) {
        return new android.webkit.WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }
}
