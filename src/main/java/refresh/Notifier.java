package refresh;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.analysis.BackgroundTask;
import app.chat.ChatSyncManager;

import org.cydarel.paiesque.chat.ChatListActivity;

/**
 * Pull to refresh on the chat list (kind 10): runs a chat sync, and once it has finished
 * BackgroundTask 19 stops the spinner.
 */
public final class Notifier implements SwipeRefreshLayout.OnRefreshListener {
    public final ChatListActivity activity;
    public final int kind;
    public final SwipeRefreshLayout refreshLayout;

    public Notifier(ChatListActivity activity, int kind, SwipeRefreshLayout refreshLayout) {
        this.activity = activity;
        this.kind = kind;
        this.refreshLayout = refreshLayout;
    }

    @Override
    public void onRefresh() {
        ChatSyncManager.getInstance(activity).sync(new BackgroundTask(activity, 19, refreshLayout));
    }
}
