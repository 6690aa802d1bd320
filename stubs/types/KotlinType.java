// kotlin-stub
// Stand-in for kotlin-reflect's KotlinType, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package types;

import java.util.List;

public abstract class KotlinType {
    public abstract annotations.Annotations getAnnotations();

    public abstract List<TypeProjection> getArguments();

    public abstract boolean isMarkedNullable();

    public abstract TypeConstructor getConstructor();

    public abstract KotlinType makeNullableAsSpecified(boolean nullable);
}
