package app.constants;

import app.descriptors.AnnotationData;

/** Stands for Kotlin reflection's annotation-valued constant. */
public final class ArrayConstant {
    public final AnnotationData value;

    public ArrayConstant(AnnotationData value) {
        this.value = value;
    }
}
