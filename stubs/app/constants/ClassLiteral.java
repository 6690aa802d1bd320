package app.constants;

/** Stands for Kotlin reflection's class-literal annotation value. */
public final class ClassLiteral {
}
