package fn;

/** Stands for kotlin.jvm.functions.Function2 (a suspend block taking receiver and continuation). */
public interface BiCallable {
    Object invoke(Object receiver, Object continuation);
}
