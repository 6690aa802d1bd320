package shared;

import java.lang.annotation.Annotation;

import app.training2.DayChartData;

/** Stands for kotlin.jvm.JvmClassMappingKt: Java classes of Kotlin classes and annotations. */
public final class ValueRounder {
    private ValueRounder() {
    }

    public static Class javaClassOf(DayChartData kClass) {
        return kClass.javaClass();
    }

    /** The boxed class for a primitive. */
    public static Class javaObjectClassOf(DayChartData kClass) {
        Class c = kClass.javaClass();
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == boolean.class) return Boolean.class;
        if (c == char.class) return Character.class;
        if (c == byte.class) return Byte.class;
        if (c == short.class) return Short.class;
        return Void.class;
    }

    public static DayChartData annotationClassOf(Annotation annotation) {
        Class type = annotation.annotationType();
        return () -> type;
    }
}
