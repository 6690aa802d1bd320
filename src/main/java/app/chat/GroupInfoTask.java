/*
 * Loads the group info screen's data across threads, with the action code picking the step. Action
 * 1 queues action 0 on the shared executor. Action 0 looks up the group: if it is gone, it posts
 * action 2 to the UI thread, which finishes the activity. Otherwise it gathers members, servers,
 * per-server retention text and the group's server, and hands them to ActivityTaskRunnable on the
 * UI thread.
 */
package app.chat;

import java.util.ArrayList;
import java.util.Iterator;

import app.theme.ThemeColors;
import app.concurrent.AppExecutors;
import app.device.ActivityTaskRunnable;
import app.health.EntryKey;
import app.health.GroupStore;
import app.health.HealthSharingHelper;
import app.health.PrefsProvider;
import app.health.ServerConfig;
import app.health.ServerStatus;
import app.util.DateUtils2;

import org.cydarel.paiesque.chat.GroupInfoActivity;

public final class GroupInfoTask implements Runnable {

    public final int action;

    public final GroupInfoActivity activity;

    public GroupInfoTask(GroupInfoActivity groupInfoActivity, int i) {
        this.action = i;
        this.activity = groupInfoActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.action;
        GroupInfoActivity groupInfoActivity = this.activity;
        switch (i) {
            case 0: {
                GroupInfoActivity groupInfoActivity2 = this.activity;
                EntryKey group = GroupStore.findGroup(groupInfoActivity2, groupInfoActivity2.groupName);

                if (group == null) {
                    groupInfoActivity2.runOnUiThread(new GroupInfoTask(groupInfoActivity2, 2));
                } else {
                    ArrayList queryMembers = ChatRepository.getInstance(groupInfoActivity2).queryMembers(groupInfoActivity2.groupName);
                    ArrayList servers = PrefsProvider.getServers(groupInfoActivity2);
                    // Holds one retention description per server, in the same order as servers, so
                    // index i in both lists refers to the same server.
                    ArrayList arrayList = new ArrayList<>();
                    Iterator it = servers.iterator();
                    while (it.hasNext()) {
                        ServerConfig serverConfig = (ServerConfig) it.next();
                        // Limits are looked up by the normalized server id.
                        arrayList.add(HealthSharingHelper.describeRetention(ServerStatus.getLimits(groupInfoActivity2, DateUtils2.normalizeId(serverConfig.id))));
                    }
                    ServerConfig serverConfig2 = ThemeColors.findServer(groupInfoActivity2, group);

                    groupInfoActivity2.runOnUiThread(new ActivityTaskRunnable(groupInfoActivity2, group, queryMembers, servers, arrayList, serverConfig2));
                }
                return;
            }
            case 1:
                // Puts the lookups and database queries onto the executor instead of the calling
                // thread.
                AppExecutors.get().executor.execute(new GroupInfoTask(groupInfoActivity, 0));
                return;
            // Covers action 2 and any other code.
            default:
                groupInfoActivity.finish();
                return;
        }
    }
}
