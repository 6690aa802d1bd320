// Stand-in for androidx.core's IconCompat.Api28Impl/Api23Impl (merged into the app by the
// shrinker): hands on to the platform Icon and the library's IconCompat.toIcon.
package graphics;

public interface IconHelper {
    static android.net.Uri getUri(android.graphics.drawable.Icon icon) {
        return icon.getUri();
    }

    static android.graphics.drawable.Icon toIcon(androidx.core.graphics.drawable.IconCompat icon, Object context) {
        return icon.toIcon((android.content.Context) context);
    }

}
