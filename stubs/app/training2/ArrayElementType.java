package app.training2;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;

/** Stands for kotlin's GenericArrayTypeImpl. */
public final class ArrayElementType implements GenericArrayType {
    /**
     * Equality here is identity; kotlin's compares component types.
     */
    public final Type elementType;

    public ArrayElementType(Type elementType) {
        this.elementType = elementType;
    }

    @Override
    public Type getGenericComponentType() {
        return elementType;
    }
}
