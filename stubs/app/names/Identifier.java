package app.names;

/** Stands for Kotlin reflection's Name (a metadata name). */
public final class Identifier {
}
