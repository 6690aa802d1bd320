package app.names;

/** Stands for Kotlin reflection's ClassId (a metadata name). */
public final class ClassRef {
}
