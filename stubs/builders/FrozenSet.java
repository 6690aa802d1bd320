package builders;

/** Stands for kotlin.collections.builders.SetBuilder after build(). */
public final class FrozenSet {
    public static final FrozenSet EMPTY = new FrozenSet(new MapCore());
    /**
     * This stub has no set methods, unlike SetBuilder.
     */
    public final MapCore backing;

    public FrozenSet(MapCore backing) {
        this.backing = backing;
    }
}
