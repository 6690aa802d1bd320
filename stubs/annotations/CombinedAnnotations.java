package annotations;

/** Stands for kotlin-reflect's CompositeAnnotations. */
public final class CombinedAnnotations implements AnnotationSet {
    public final AnnotationSet[] parts;

    public CombinedAnnotations(AnnotationSet[] parts) {
        this.parts = parts;
    }

    @Override
    public boolean isEmpty() {
        for (AnnotationSet part : parts) {
            if (!part.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
