// kotlin-stub
// OkHttp's internal Util helpers under the name app/core/AppUtils.kt calls them by; hands on to the
// real okhttp3.internal.Util.
package httputil;

public final class HttpUtil {
    private HttpUtil() {
    }

    public static String format(String format, Object... args) {
        return okhttp3.internal.Util.format(format, args);
    }

    public static boolean isSensitiveHeader(String name) {
        return okhttp3.internal.Util.isSensitiveHeader(name);
    }
}
