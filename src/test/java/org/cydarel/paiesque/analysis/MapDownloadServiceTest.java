/*
 * Checks the path from a map link in the browser to a refused download, against a local HTTP
 * server that returns bytes that are not a map. The browser's WebView client should take over the
 * link, start MapDownloadService with the URL and file name, and close itself. The test then runs
 * the service on that same intent and pumps the main looper until the download is gone from
 * `activeDownloads` and a toast has appeared. Finally it checks that no map or `.tmp` file is left
 * in `offline_maps` and that the toast reports the failure.
 */
package org.cydarel.paiesque.analysis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class MapDownloadServiceTest {

    /** A .map link in the browser starts the download service; a file that isn't a map is refused. */
    @Test
    public void mapLinkStartsDownloadAndBadFileIsRefused() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the URL is built so
        // the link points at this server.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] junk = "not a mapsforge file".getBytes();
        // Every path under /maps/ answers 200 with the same junk bytes, so the andorra.map request
        // gets a body that is not a map file.
        http.createContext("/maps/", ex -> {
            ex.sendResponseHeaders(200, junk.length);
            ex.getResponseBody().write(junk);
            ex.close();
        });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/maps/europe/andorra.map";
            OnlineMapBrowserActivity browser = Robolectric.buildActivity(OnlineMapBrowserActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), OnlineMapBrowserActivity.class)
                            .putExtra("initial_url", "http://127.0.0.1/maps/")).setup().get();
            WebView web = browser.webView;
            // True means the client handled the URL itself instead of letting the WebView load it.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
            Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(url, start.getStringExtra("url"));
            assertEquals("andorra.map", start.getStringExtra("fileName"));
            assertTrue(browser.isFinishing());

            MapDownloadService service = Robolectric.buildService(MapDownloadService.class, start).create().startCommand(0, 1).get();
            // The 15 second limit makes a stuck download fail the assertions below instead of
            // hanging the test.
            long end = System.currentTimeMillis() + 15000;
            // The failure is posted to the main thread just after the download leaves the list.
            while ((service.activeDownloads.containsKey("andorra.map") || ShadowToast.getTextOfLatestToast() == null)
                    && System.currentTimeMillis() < end) {
                // Idling runs the tasks the download thread has posted to the main thread, and the
                // sleep gives that thread time to work; the loop stops only once the entry has
                // left the map and a toast exists.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            // One last idle runs anything posted after the loop condition was last checked.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            File maps = new File(RuntimeEnvironment.getApplication().getFilesDir(), "offline_maps");
            assertFalse(new File(maps, "andorra.map").exists());
            assertFalse(new File(maps, "andorra.map.tmp").exists());
            // The toast text is also the assertion message, and String.valueOf turns a missing
            // toast into "null" instead of throwing.
            assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Download failed: andorra.map"));
        } finally {
            http.stop(0);
        }
    }
}
