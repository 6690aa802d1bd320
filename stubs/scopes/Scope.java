package scopes;

/** Stands for kotlin-reflect's MemberScope. */
public interface Scope {
}
