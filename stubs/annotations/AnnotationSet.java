package annotations;

/** Stands for kotlin-reflect's Annotations. */
public interface AnnotationSet {
    boolean isEmpty();
}
