package app.lazy;

/** Stands for a Kotlin Lazy value (the type qualifiers of a resolver context). */
public final class LazyValue {
}
