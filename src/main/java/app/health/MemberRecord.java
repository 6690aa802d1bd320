package app.health;

/** A group member as published in its profile on a sharing server. */
public final class MemberRecord {
    /** fingerprint of the member's keys (hex, 32 characters) */
    public final String id;
    public final String name;
    /** Ed25519 public key */
    public final byte[] signPub;
    /** X25519 public key */
    public final byte[] dhPub;
    /** modification time of the profile file */
    public final long lastSeenMs;

    public MemberRecord(String id, String name, byte[] signPub, byte[] dhPub, long lastSeenMs) {
        this.id = id;
        this.name = name;
        this.signPub = signPub;
        this.dhPub = dhPub;
        this.lastSeenMs = lastSeenMs;
    }
}
