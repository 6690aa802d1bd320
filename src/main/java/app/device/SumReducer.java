/*
 * Adds two boxed numbers, as Integers in mode 0 or as Longs otherwise, so one class serves as a
 * merge function for both counter types.
 */
package app.device;

import java.util.function.BiFunction;

public final class SumReducer implements BiFunction {

    /** 0 sums Integers, anything else sums Longs. */
    public final int mode;

    public SumReducer(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object apply(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                // Overflow wraps: Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE; a null
                // argument or the wrong boxed type throws.
                return Integer.valueOf(Integer.sum(((Integer) obj).intValue(), ((Integer) obj2).intValue()));
            default:
                return Long.valueOf(Long.sum(((Long) obj).longValue(), ((Long) obj2).longValue()));
        }
    }
}
