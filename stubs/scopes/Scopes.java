package scopes;

/** Stands for kotlin-reflect's MemberScope.Empty. */
public final class Scopes {
    public static final Scope EMPTY = new Scope() {
    };

    private Scopes() {
    }
}
