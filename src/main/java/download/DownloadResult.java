package download;

/** The outcome of AppUtils.download: the HTTP status code, and the body when the code was 200. */
public final class DownloadResult {
    public int code;
    public byte[] body;
}
