package app.dispatch2;

import r8.ProviderFactory;
import s.Environment;

/** Stands for the suspend block that completes a future with a coroutine's result. */
public final class DispatchBlock {
    public final ProviderFactory block;
    public final Environment completer;

    public DispatchBlock(ProviderFactory block, Environment completer, Object continuation) {
        this.block = block;
        this.completer = completer;
    }
}
