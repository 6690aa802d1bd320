package session;

/** Stands for a kotlin-reflect type-parameter descriptor kept in the attributes' visited set. */
public final class GattSession {
}
