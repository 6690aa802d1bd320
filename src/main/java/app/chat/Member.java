package app.chat;

/** A row of chat.db's members table: someone else in a group, as last seen on its server. */
public final class Member {
    public String memberId;
    public String name;
    /** base64 X25519 public key */
    public String dhPub;
}
