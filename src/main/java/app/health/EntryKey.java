package app.health;

import java.util.ArrayList;
import java.util.List;

/**
 * One sharing group this phone belongs to, as kept by GroupStore: the group name, what this phone
 * shares with it and the labels of the servers it is reached on. Callers read the name as
 * name/id/key/groupName and the share mode as sharing/mode/target/chat; each alias holds the same
 * value.
 */
public final class EntryKey {
    public final String name;
    public final String id;
    public final String key;
    public final String groupName;
    public final ChatTarget sharing;
    public final ChatTarget mode;
    public final ChatTarget target;
    public final ChatTarget chat;
    /** Labels (DateUtils2.serverLabel) of the servers the group uses; never null. */
    public final List<String> serverNames;

    public EntryKey(String name, ChatTarget sharing, List<String> serverNames) {
        this.name = name;
        this.id = name;
        this.key = name;
        this.groupName = name;
        this.sharing = sharing;
        this.mode = sharing;
        this.target = sharing;
        this.chat = sharing;
        this.serverNames = serverNames == null ? new ArrayList<>() : serverNames;
    }
}
