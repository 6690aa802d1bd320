package app.health;

import java.util.ArrayList;

/**
 * A sharing group this phone has joined, as kept by GroupStore: its name (also the group secret
 * the keys are derived from), what it gets from recordings, and the servers it uses, by address.
 */
public final class EntryKey {
    public final String name;
    public ChatTarget target;
    /** Server addresses as saved in the server list; the group lives on each of them. */
    public final ArrayList<String> serverNames;
    /** The names other callers read the group name under. */
    public final String id;
    public final String key;
    public final String groupName;
    /** The names other callers read target under (target is never reassigned). */
    public final ChatTarget mode;
    public final ChatTarget sharing;
    public final ChatTarget chat;

    public EntryKey(String name, ChatTarget target, ArrayList<String> serverNames) {
        this.name = name;
        this.target = target;
        this.serverNames = serverNames;
        this.id = name;
        this.key = name;
        this.groupName = name;
        this.mode = target;
        this.sharing = target;
        this.chat = target;
    }
}
