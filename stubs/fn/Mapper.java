package fn;

/** Stands for kotlin.jvm.functions.Function1 used as a value-to-text transform. */
public interface Mapper {
    Object apply(Object value);
}
