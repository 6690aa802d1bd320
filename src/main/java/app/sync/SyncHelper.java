package app.sync;

import app.chat.ChatMessage;
import app.chat.ChatMessage2;

/** Chat notification helpers shared by the chat screen and the sync. */
public final class SyncHelper {
    /**
     * "group|conv" of the chat screen in front, or null; that conversation gets no notification.
     */
    public static volatile String activeConversation;

    private SyncHelper() {
    }

    /** The message text, or for a message without text a label for its first attachment. */
    public static String previewText(ChatMessage2 message) {
        if (message.text != null && !message.text.isEmpty()) return message.text;
        if (message.attachments.isEmpty()) return "";
        String kind = ((ChatMessage) message.attachments.get(0)).kind;
        return "image".equals(kind) ? "Photo" : "video".equals(kind) ? "Video" : "File";
    }
}
