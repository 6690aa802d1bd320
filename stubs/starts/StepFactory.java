package starts;

import fn.BiCallable;
import tasks.Step;

/** Stands for kotlin.coroutines.intrinsics: creating, intercepting and failing continuations. */
public final class StepFactory {
    private StepFactory() {
    }

    /** A step that runs block(receiver, completion) and resumes completion with its result. */
    public static Step create(Object receiver, Step completion, BiCallable block) {
        return result -> completion.resume(block.invoke(receiver, completion));
    }

    /** No dispatcher here: the step runs where it is resumed. */
    public static Step intercepted(Step step) {
        return step;
    }

    /** Stands for Result.failure(e). */
    public static Object failure(Throwable e) {
        return e;
    }
}
