/*
 * Exposes the shared CacheRegistry as a no-argument function: each invoke reads
 * CacheRegistry.lazyInstance, and the static instance is built with arity 0.
 */
package app.profile;

import cache.CacheRegistry;

import functions.NoArgFunction;

import runtime.LambdaBase;

public final class LazyHolder extends LambdaBase implements NoArgFunction {
    public static final LazyHolder instance = new LazyHolder(0);

    @Override
    public final Object invoke() {
        return (CacheRegistry) CacheRegistry.lazyInstance.getValue();
    }

    public LazyHolder(int arity) {
        super(arity);
    }
}
