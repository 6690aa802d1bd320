/*
 * Checks the upload queue end to end with a local HTTP server on a free port. The server records
 * each request's path, API key, user agent, protocol header and body, and answers 200, 403 or 500
 * depending on the path. The test enqueues three uploads one after another. After each one it
 * polls the queue database and the rejected flag until that upload's outcome shows.
 */
package org.cydarel.paiesque;

import static org.cydarel.paiesque.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.common.DateUtils2;
import app.core.ContentHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaiesqueApplicationTest {

    /**
     * Opens the queue database read-only on each call and closes it in finally. The argument
     * becomes the WHERE clause as written, so "1" counts every row.
     */
    private static long rows(String where) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppHost.app().getDatabasePath("upload_queue.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM upload_queue WHERE " + where, null);
        } finally {
            db.close();
        }
    }

    /**
     * The upload-queue runner POSTs each due row with the app's headers: 200 drops the row, 401/403
     * drop it and mark uploads as rejected, any other answer keeps it for a retry 2^n s later.
     */
    @Test
    public void uploadQueueSendsRowsDropsRejectedOnesAndRetriesFailures() throws Exception {
        AppHost.pastFirstRun();
        List<String> seen = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which is read back when building the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            seen.add(path + " " + exchange.getRequestHeaders().getFirst("X-Api-Key") + " " + exchange.getRequestHeaders().getFirst("User-Agent")
                    + " " + exchange.getRequestHeaders().getFirst("X-Paiesque-Protocol") + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(path.equals("/ok") ? 200 : path.equals("/denied") ? 403 : 500, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            ContentHelper queue = new ContentHelper(AppHost.app());
            queue.enqueueBinaryUpload(base + "/denied", "key-1", "track", "a".getBytes(StandardCharsets.UTF_8));
            // Passes only once the 403 has both set the rejected flag and removed the row, within
            // 10000 ms.
            assertTrue(until(() -> DateUtils2.uploadRejected && rows("1") == 0, 10000));
            assertEquals("/denied key-1 Paiesque/143 4 a", seen.get(0));

            queue.enqueueBinaryUpload(base + "/ok", "key-2", "track", "b".getBytes(StandardCharsets.UTF_8));
            // A 200 both removes the row and clears the rejected flag set by the previous upload.
            assertTrue(until(() -> !DateUtils2.uploadRejected && rows("1") == 0, 10000));

            // Taken before enqueueing, so the first retry, 2^1 s = 2000 ms after the failed
            // attempt, must be scheduled at or after before + 2000.
            long before = System.currentTimeMillis();
            queue.enqueueBinaryUpload(base + "/busy", "key-3", null, "c".getBytes(StandardCharsets.UTF_8));
            assertTrue(until(() -> rows("retries = 1") == 1, 10000));
            assertEquals(1, rows("next_attempt_ms >= " + (before + 2000)));
            // Three requests in total means the 500 row was sent once and had not yet been
            // retried.
            assertEquals(3, seen.size());
        } finally {
            server.stop(0);
        }
    }
}
