package messaging;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.chat.ChatExportTask;
import app.chat.ChatMessage2;
import app.chat.ChatRepository;
import app.chat.Member;
import app.crypto.CryptoUtils;
import app.crypto.MemberKeys;
import app.crypto.PairKey;
import app.health.EntryKey;
import app.health.GroupStore;
import app.health.HealthSharingHelper;
import app.health.PrefsProvider;
import app.health.ServerConfig;
import app.health.ServerStatus;
import app.theme.ThemeColors;

/**
 * Sending chat messages. A message is stored with state 1 (sending), then the conversation's file
 * is rewritten on the group's first working server (ChatExportTask); the messages sent go to
 * state 0, or to 2 (failed, tap to retry) when no server took the file.
 */
public final class DateUtils2 {
    private DateUtils2() {
    }

    /** Stores a new own message in the conversation (group, conv) and sends it. */
    public static void sendToChat(Context context, String group, String conv, String text, List attachments) {
        MemberKeys identity = HealthSharingHelper.getIdentity(context, group);
        ChatMessage2 message = new ChatMessage2();
        message.id = UUID.randomUUID().toString();
        message.groupName = group;
        message.conv = conv;
        message.senderId = identity == null ? "" : identity.fingerprint;
        message.senderName = PrefsProvider.getSenderName(context).trim();
        message.time = System.currentTimeMillis();
        message.text = text == null ? "" : text;
        message.isMine = true;
        message.isRead = true;
        message.state = 1;
        message.attachments = new ArrayList(attachments);
        ChatRepository.getInstance(context).insertMessage(message);
        resendPending(context, group, conv);
    }

    /** Rewrites the conversation's file with every own message still kept, the unsent ones included. */
    public static void resendPending(Context context, String group, String conv) {
        ChatRepository repository = ChatRepository.getInstance(context);
        ArrayList<ChatMessage2> pending = repository.queryMessages(
                "group_name=? AND conv=? AND is_mine=1 AND state=?", new String[]{group, conv, "1"}, "time ASC");
        if (pending.isEmpty()) return;
        EntryKey entry = GroupStore.findGroup(context, group);
        boolean isGroup = "g".equals(conv);
        PairKey pair = null;
        if (entry != null && !isGroup) {
            Member peer = repository.findMember(group, conv);
            MemberKeys identity = HealthSharingHelper.getIdentity(context, group);
            pair = peer == null ? null : PairKey.derivePairKey(identity, conv, CryptoUtils.decodeBase64(peer.dhPub));
        }
        boolean sent = false;
        if (entry != null && (isGroup || pair != null)) {
            ChatExportTask export = new ChatExportTask(context, entry, repository, group, conv, isGroup, isGroup ? "g" : "p", pair);
            sent = ThemeColors.sendViaSession(context, entry, export) != null;
        }
        for (ChatMessage2 message : pending) {
            repository.updateMessageState(sent ? 0 : 2, message.id);
        }
    }

    /** Messages older than this are gone from the group's server, and are trimmed here too; 0 keeps all. */
    public static long retentionCutoff(Context context, EntryKey group) {
        ServerConfig server = ThemeColors.findServer(context, group);
        if (server == null) return 0L;
        ServerStatus limits = ServerStatus.getLimits(context, app.util.DateUtils2.serverLabel(server.url));
        return System.currentTimeMillis() - limits.retentionDays * 86_400_000L;
    }
}
