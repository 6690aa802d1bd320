package app.resolve;

/** Stands for Kotlin reflection's type-parameter resolver. */
public final class TypeParameterResolver {
}
