// Stands for Kotlin's reflection factory (kotlin.jvm.internal.Reflection.getOrCreateKotlinClass):
// DEFAULT.resolve gives the class a record type is named by.
package app.reflect;

public final class ClassResolvers {
    public static final ClassResolvers DEFAULT = new ClassResolvers();

    public Class resolve(Class type) {
        return type;
    }
}
