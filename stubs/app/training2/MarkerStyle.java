package app.training2;

import runtime.TypeRef;

/** Stands for kotlin.reflect.KTypeProjection: a variance and a type (both null for a star). */
public final class MarkerStyle {
    public final MarkerSpan variance;
    public final TypeRef type;

    public MarkerStyle(MarkerSpan variance, TypeRef type) {
        this.variance = variance;
        this.type = type;
    }
}
