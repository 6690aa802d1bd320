// coreA-stub
// Stand-in for OkHttp's HTTP/2 header list, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package http;

public interface HeaderField {
    static Object from(Object p0) {
        throw new UnsupportedOperationException();
    }

}
