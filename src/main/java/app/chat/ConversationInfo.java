package app.chat;

/**
 * Plain holder; unset fields stay null or zero.
 */
public final class ConversationInfo {
    public String groupName;
    /** "g" for the group chat, otherwise the peer's member id */
    public String kind;
    public int unreadCount;
    public long lastTimestamp;
    public String lastMessage;
    /** display name of the peer (or the group name for "g") */
    public String peerName;
}
