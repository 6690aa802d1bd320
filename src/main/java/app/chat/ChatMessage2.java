package app.chat;

import java.util.ArrayList;

public final class ChatMessage2 {
    public boolean isEdited;
    public boolean isRead;
    public String kind;
    public long time;
    public String id;
    public String sender;
    public String senderName;
    public String senderKey;
    /**
     * Text starts empty and attachments start as an empty list, so neither is null.
     */
    public String text = "";
    public int type;
    public ArrayList attachments = new ArrayList<>();

    public ChatMessage2() {
    }
}
