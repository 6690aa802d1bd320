// kotlin-stub
// Stand-in for kotlin-reflect's NotNullLazyValue, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package storage;

public interface NotNullLazyValue<T> {
    T invoke();
}
