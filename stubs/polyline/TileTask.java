package polyline;

/**
 * Stands for several shrinker-merged small holders: OkHttp's StatusLine (protocol, code, message)
 * and index holders.
 */
public final class TileTask {
    public final Object protocol;
    public final int code;
    public final String message;
    public final int index;

    public TileTask(Object protocol, int code, String message) {
        this.protocol = protocol;
        this.code = code;
        this.message = message;
        this.index = code;
    }

    public TileTask(int index, int code) {
        this.protocol = null;
        this.code = code;
        this.message = null;
        this.index = index;
    }
}
