// Stand-in for kotlin-reflect's JavaTypeResolver (kotlin.reflect.jvm.internal.impl.load.java.lazy.types),
// which the shrinker merged into an app class; DataManager's resolver-context constructor (kotlin-reflect's
// LazyJavaResolverContext, which no app code calls) builds one. Only the fields it sets.
package app.resolve;

public final class JavaTypeResolver {
    /** The resolver context (a DataManager built by that constructor). */
    public Object context;
    public TypeParameterResolver store;
    /** The type-parameter upper-bound eraser. */
    public Object eraser;
}
