package app.chat;

import java.util.ArrayList;

/** A chat message: one row of the messages table plus its attachments (ChatMessage rows). */
public final class ChatMessage2 {
    public String id;
    public String groupName;
    /** "g" for the group chat, otherwise the peer's member id */
    public String conv;
    public String senderId;
    public String senderName;
    public long time;
    /**
     * Text starts empty and attachments start as an empty list, so neither is null.
     */
    public String text = "";
    public boolean isMine;
    public boolean isRead;
    /** 0 = ok, 1 = sending, 2 = failed */
    public int state;
    public ArrayList attachments = new ArrayList<>();

    public ChatMessage2() {
    }
}
