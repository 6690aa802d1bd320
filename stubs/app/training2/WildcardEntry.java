package app.training2;

import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;

/** Stands for kotlin's WildcardTypeImpl: "?", "? extends upper" or "? super lower". */
public final class WildcardEntry implements WildcardType {
    /**
     * This stub lacks kotlin's equals, hashCode and type name, so instances compare by identity.
     */
    public static final WildcardEntry UNBOUNDED = new WildcardEntry(null, null);
    public final Type upper;
    public final Type lower;

    public WildcardEntry(Type upper, Type lower) {
        this.upper = upper;
        this.lower = lower;
    }

    @Override
    public Type[] getUpperBounds() {
        return new Type[]{upper == null ? Object.class : upper};
    }

    @Override
    public Type[] getLowerBounds() {
        return lower == null ? new Type[0] : new Type[]{lower};
    }
}
