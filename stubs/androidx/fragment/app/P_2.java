// coreA-stub
// Stand-in for an obfuscated library type (AndroidX, name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package androidx.fragment.app;

public interface P_2 {
    java.lang.String a();

}
