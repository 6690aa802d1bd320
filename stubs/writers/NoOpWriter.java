// kotlin-stub
// Stand-in for kotlin-reflect's the type mapping's do-nothing generic signature writer, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package writers;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class NoOpWriter implements Function3<types.KotlinType, Object, typemapping.TypeMappingMode, Unit> {
    public static final NoOpWriter INSTANCE = new NoOpWriter();

    private NoOpWriter() {
    }

    @Override
    public Unit invoke(types.KotlinType type, Object mapped, typemapping.TypeMappingMode mode) {
        return Unit.INSTANCE;
    }
}
