// Stand-in for androidx.core's IconCompat.Api23Impl/Api28Impl (merged into the app by the
// shrinker): reads a platform Icon's type and resource through the platform getters (API 28+).
package graphics;

public interface IconResourceHelper {
    static int getType(android.graphics.drawable.Icon icon) {
        return icon.getType();
    }

    static java.lang.String getResPackage(android.graphics.drawable.Icon icon) {
        return icon.getResPackage();
    }

    static int getResId(android.graphics.drawable.Icon icon) {
        return icon.getResId();
    }

}
