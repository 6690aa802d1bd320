package app.resolve;

/** Stands for Kotlin reflection's Java-resolver components. */
public final class ResolverComponents {
}
