package org.cydarel.paiesque;

import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.background.HelpWebViewClient;
import androidx.appcompat.app.AppCompatActivity;
import app.concurrent.AppExecutors;
import app.device.TaskRunnable;

import java.io.File;
import java.io.InputStream;

/**
 * Activity for displaying help content within the app.
 *
 * <p>This activity loads and displays help information from the app's assets
 * (help.html) in a WebView with theme-aware styling. Supports text search.
 * Optionally scrolls to a specific anchor.
 *
 * <p>The WebView is configured as follows:
 * <ul>
 *   <li>JavaScript disabled</li>
 *   <li>File access enabled</li>
 *   <li>Content access disabled</li>
 *   <li>Cache disabled</li>
 * </ul>
 */
public class HelpActivity extends AppCompatActivity
    {
    public static final int RESULT_NONE = RESULT_CANCELED;  // Same as RESULT_CANCELED

    /**
     * The WebView used to display help content.
     */
    public WebView webView;

    /**
     * Initializes the help web view activity.
     *
     * <p>Sets up:
     * <ul>
     *   <li>Theme-aware styling using system theme attributes</li>
     *   <li>WebView settings</li>
     *   <li>Asset loading with anchor support if provided in intent</li>
     *   <li>Action bar with back navigation</li>
     * </ul>
     *
     * @param savedInstanceState the Activity state Bundle
     */
    @Override
    public final void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Help");
            }

        webView = findViewById(R.id.webview_help);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(false);
        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(false);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Get theme colors
        TypedArray a = obtainStyledAttributes(new int[]{
                android.R.attr.textColorPrimary,
                R.attr.colorSurface,
                R.attr.colorPrimary
        });
        // The mask drops the alpha byte so the value prints as six hex digits. For example,
        // 0xFF212121 becomes "#212121". If an attribute is missing, the fallbacks are white text,
        // a black background and 0x2196F3 links.
        String textColor = String.format("#%06X", (0xFFFFFF & a.getColor(0, 0xFFFFFFFF)));
        String bgColor = String.format("#%06X", (0xFFFFFF & a.getColor(1, 0xFF000000)));
        String linkColor = String.format("#%06X", (0xFFFFFF & a.getColor(2, 0xFF2196F3)));
        a.recycle();

        // This page is shown if the asset can't be read. It has no placeholders, so the
        // replacements below change nothing in it.
        String html = "<html><body>Error loading help</body></html>";
        try
            {
            InputStream is = getAssets().open("help.html");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            html = new String(buffer, "UTF-8");
            }
        catch (Exception e)
            {
            // Fall back to the static error page
            }

        // Inject theme colors
        html = html.replace("${textColor}", textColor);
        html = html.replace("${bgColor}", bgColor);
        html = html.replace("${linkColor}", linkColor);

        String anchor = getIntent().getStringExtra("anchor");
        if (anchor == null)
            {
            // No anchor: Load directly as data
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
            }
        else
            {
            // Anchor: Write to file and load with client
            File tempHelp = new File(getCacheDir(), "help.html");
            String baseUrl;
            baseUrl = Uri.fromFile(tempHelp) .toString();
            webView.setWebViewClient(new HelpWebViewClient(this, baseUrl));
            AppExecutors.getInstance().ioExecutor.execute(
                    new TaskRunnable(this, tempHelp, html, baseUrl, anchor, 3));
            }
        }

    /**
     * Inflates the search menu in the action bar.
     *
     * @param menu the options menu
     * @return true if menu created
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
        {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.help_menu, menu);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint("Search help\u2026");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
            @Override
            public boolean onQueryTextSubmit(String query)
                {
                // Searches run only on submit, and empty queries are ignored. findAllAsync
                // highlights every match.
                if (query != null && !query.isEmpty())
                    webView.findAllAsync(query);
                return true;
                }

            @Override
            public boolean onQueryTextChange(String newText)
                {
                return false; // no action
                }
            });
        searchView.setOnCloseListener(new SearchView.OnCloseListener()
            {
            @Override
            public boolean onClose()
                {
                // Clears the highlights. Returning false lets SearchView carry on with its normal
                // close behaviour.
                webView.clearMatches();
                return false;
                }
            });
        return true;
        }
    }
