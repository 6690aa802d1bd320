package runtime;

/** Stands for kotlin.reflect.KType. */
public interface TypeRef {
}
