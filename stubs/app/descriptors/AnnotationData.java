package app.descriptors;

/** Stands for Kotlin reflection's annotation descriptor. */
public final class AnnotationData {
}
