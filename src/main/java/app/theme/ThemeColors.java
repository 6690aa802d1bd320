package app.theme;

import android.content.Context;

import app.health.EntryKey;
import app.health.GroupTransfer;
import app.health.PrefsProvider;
import app.health.ServerConfig;
import app.health.ServerStatus;
import app.health.ServerStatusStore;
import app.health.Visitor;
import app.log.AppLogger;
import app.util.DateUtils2;

/** Which of a group's servers is used, and sending to a group through the first one that works. */
public final class ThemeColors {
    private ThemeColors() {
    }

    /** The first switched-on saved server the group uses (saved order), or null. */
    public static ServerConfig findServer(Context context, EntryKey group) {
        for (ServerConfig server : PrefsProvider.loadServers(context)) {
            if (server.enabled && group.serverNames.contains(DateUtils2.serverLabel(server.url))) return server;
        }
        return null;
    }

    /**
     * Opens the group on each of its switched-on servers in turn (skipping those in back-off) and
     * lets the visitor write there; the first transfer that took the visit is returned, null when
     * none did.
     */
    public static GroupTransfer sendViaSession(Context context, EntryKey group, Visitor visitor) {
        for (ServerConfig server : PrefsProvider.loadServers(context)) {
            String key = DateUtils2.serverLabel(server.url);
            if (!server.enabled || !group.serverNames.contains(key) || ServerStatus.isBlocked(key)) continue;
            GroupTransfer transfer = GroupTransfer.open(context, group, server);
            if (transfer == null) continue;
            try {
                visitor.visit(transfer);
                return transfer;
            } catch (Exception e) {
                ServerStatusStore.markFailure(key);
                AppLogger.warn("GroupTransfer", "sending to a group server failed: " + e.getMessage());
            }
        }
        return null;
    }

    /** The names the status and day-file uploads send under; the same as sendViaSession. */
    public static GroupTransfer uploadWithFallback(Context context, EntryKey group, Visitor visitor) {
        return sendViaSession(context, group, visitor);
    }

    public static GroupTransfer sendToTarget(Context context, EntryKey group, Visitor visitor) {
        return sendViaSession(context, group, visitor);
    }
}
