// kotlin-stub
// Stand-in for Media3's Consumer (Media3 is not on the class path), merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package media;

public interface Consumer {
    void accept(Object value);
}
