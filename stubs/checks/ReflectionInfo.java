// Stand-in for Kotlin's reflection factory (kotlin.jvm.internal.Reflection), merged into the app
// by the shrinker; nameOf hands on to the Kotlin class of a Java class.
package checks;

import kotlin.jvm.internal.Reflection;

public final class ReflectionInfo {
    public static final ReflectionInfo factory = new ReflectionInfo();

    public String nameOf(Class cls) {
        return Reflection.getOrCreateKotlinClass(cls).toString();
    }
}
