package app.chat;

/**
 * Plain holder; unset fields stay null or zero.
 */
public final class ConversationInfo {
    public String id;
    public int count;
    public long lastTime;
    public String name;
    public String path;
    public String title;
}
