package app.http;

/** Status and body of one sharing-server call; the body is read only on 200. */
public final class HttpResponse {
    public final int code;
    public final byte[] body;

    public HttpResponse(int code, byte[] body) {
        this.code = code;
        this.body = body;
    }
}
