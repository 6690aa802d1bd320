// Stand-in for Kotlin's parameter null checks (kotlin.jvm.internal.Intrinsics), which the shrinker
// filed under this name; e hands on to Intrinsics.
package s8;

import kotlin.jvm.internal.Intrinsics;

public final class i {
    private i() {
    }

    public static void d(String expression, Object value) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void e(String name, Object value) {
        Intrinsics.checkNotNullParameter(value, name);
    }
}
