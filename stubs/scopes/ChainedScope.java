package scopes;

/** Stands for kotlin-reflect's ChainedMemberScope. */
public final class ChainedScope implements Scope {
    public final String debugName;
    public final Scope[] parts;

    public ChainedScope(String debugName, Scope[] parts) {
        this.debugName = debugName;
        this.parts = parts;
    }
}
