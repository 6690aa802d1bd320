package app.support;

/**
 * Shrinker-merged holder of one object; the kind says what it holds. Kind 8: the AtomicInteger the
 * Health Connect screen's device count is written to (also readable as deviceCount). Other kinds:
 * the owner the holder hands calls to (target).
 */
public final class FragmentHolder {
    public final int kind;
    public final Object target;
    public final Object deviceCount;

    public FragmentHolder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.deviceCount = kind == 8 ? target : null;
    }
}
