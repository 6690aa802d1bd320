// coreA-stub
// Stand-in for a library type merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package app.codec;

public interface d {
    CharSequence c(androidx.preference.Preference preference);
}
