package r8;

/** Stands for a Kotlin Function2 (the suspend block a coroutine runs). */
public interface ProviderFactory {
}
