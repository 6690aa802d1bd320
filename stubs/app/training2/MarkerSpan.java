package app.training2;

/** Stands for kotlin.reflect.KVariance. */
public enum MarkerSpan {
    INVARIANT, IN, OUT
}
