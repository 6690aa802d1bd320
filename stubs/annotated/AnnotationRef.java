package annotated;

import java.lang.annotation.Annotation;

/** Stands for kotlin-reflect's ReflectJavaAnnotation. */
public final class AnnotationRef {
    public final Annotation annotation;

    public AnnotationRef(Annotation annotation) {
        this.annotation = annotation;
    }
}
