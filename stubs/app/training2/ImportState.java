package app.training2;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/** Stands for kotlin's ParameterizedTypeImpl. */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class ImportState implements ParameterizedType {
    // Unlike kotlin's, this stub has no equals, hashCode or type name, so instances compare by
    // identity.
    public final Class rawType;
    public final Type ownerType;
    public final Type[] arguments;

    public ImportState(Class rawType, Type ownerType, List arguments) {
        this.rawType = rawType;
        this.ownerType = ownerType;
        this.arguments = (Type[]) arguments.toArray(new Type[0]);
    }

    @Override
    public Type[] getActualTypeArguments() {
        return arguments;
    }

    @Override
    public Type getRawType() {
        return rawType;
    }

    @Override
    public Type getOwnerType() {
        return ownerType;
    }
}
