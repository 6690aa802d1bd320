/*
 * Builds GET requests for get.php on a configured server and runs them on one shared OkHttp client
 * with a 10 s connect and 30 s read timeout. execute returns the status code, with the body bytes
 * only on 200.
 */
package app.net;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import app.health.ServerConfig;
import app.http.HttpResponse;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * File downloads from a sharing server: GET get.php?p=&lt;urlencoded dir/name&gt; (the
 * counterpart of put.php) with the usual key, user agent and protocol headers.
 */
public final class HttpUtil {
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private HttpUtil() {
    }

    public static Request newGetRequest(ServerConfig config, String dir, String name) throws IOException {
        // A slash is appended only when it is missing, so a base given with or without a trailing
        // slash yields exactly one slash before get.php.
        String base = config.url.endsWith("/") ? config.url : config.url + "/";
        // dir and name are joined with a slash and encoded as one query value, so the slash
        // becomes %2F and a space becomes +.
        String path = URLEncoder.encode(dir + "/" + name, StandardCharsets.UTF_8.name());
        return new Request.Builder()
                .url(base + "get.php?p=" + path)
                .header("X-Api-Key", config.key == null ? "" : config.key)
                .header("User-Agent", "Paiesque/143")
                .header("X-Paiesque-Protocol", "4")
                .get()
                .build();
    }

    public static HttpResponse execute(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            // A non-200 status or a missing body gives null bytes. The try-with-resources closes
            // the response after the body has been read.
            byte[] bytes = response.code() == 200 && body != null ? body.bytes() : null;
            return new HttpResponse(response.code(), bytes);
        }
    }
}
