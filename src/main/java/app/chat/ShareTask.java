/*
 * Cleans up the attachments prepared on the share screen. Action 0 and the default both delete
 * each item's media files on the thread that runs the task. Action 1 queues that deletion as
 * action 0 on the background executor and finishes the activity at once, so the screen closes
 * without waiting for the file deletes.
 */
package app.chat;

import java.util.ArrayList;
import java.util.Iterator;

import app.concurrent.AppExecutors;
import app.healthconnect.AppUtils;
import org.cydarel.paiesque.chat.ShareIntoActivity;

public final class ShareTask implements Runnable {
    public final int action;
    public final ShareIntoActivity activity;
    public final ArrayList items;

    /**
     * prepared is the list of prepared ChatMessage items whose files get deleted.
     */
    public ShareTask(ShareIntoActivity activity, ArrayList prepared, int action) {
        this.action = action;
        this.activity = activity;
        this.items = prepared;
    }

    @Override
    public final void run() {
        int i = this.action;
        ArrayList arrayList = this.items;
        ShareIntoActivity shareIntoActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = ShareIntoActivity.NO_OPTIONS;
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    AppUtils.deleteMediaFiles(shareIntoActivity, (ChatMessage) it.next());
                }
                return;
            case 1:
                // Clean up the prepared items in the background and close the screen right away.
                int i3 = ShareIntoActivity.NO_OPTIONS;
                // The same list is handed to the background task, which walks it after this screen
                // has finished.
                AppExecutors.getInstance().background.execute(new ShareTask(shareIntoActivity, arrayList, 0));
                shareIntoActivity.finish();
                return;
            default:
                int i4 = ShareIntoActivity.NO_OPTIONS;
                Iterator it2 = arrayList.iterator();
                while (it2.hasNext()) {
                    AppUtils.deleteMediaFiles(shareIntoActivity, (ChatMessage) it2.next());
                }
                return;
        }
    }
}
