/*
 * Bridges background sync work to MainActivity's UI thread. Each of notifyResult, showError and
 * showStatus wraps its argument in a task and posts it with runOnUiThread, so callers may invoke
 * them from any thread. The kind fixed at construction picks the task family. Kind 2 gives
 * StatusTask and SyncResultTask 0, kind 3 gives RefreshStatusTask and SyncResultTask 1, and kind 4
 * gives SyncErrorTask and SyncResultTask 2. Any other value gives FullSyncErrorTask and
 * SyncResultTask 3.
 */
package app.transfer;

import org.cydarel.paiesque.MainActivity;

public final class SyncCallbacks {
  public final int kind;
  public final MainActivity activity;

  public SyncCallbacks(MainActivity activity, int i) {
    kind = i;
    this.activity = activity;
  }

  public void notifyResult(boolean arg) {
    switch (kind) {
    case 2:
      activity.runOnUiThread(new SyncResultTask(this, arg, 0));
      return;
    case 3:
      MainActivity self = activity;
      self.runOnUiThread(new SyncResultTask(this, arg, 1));
      return;
    case 4:
      activity.runOnUiThread(new SyncResultTask(this, arg, 2));
      return;
    default:
      MainActivity self1 = activity;
      self1.runOnUiThread(new SyncResultTask(this, arg, 3));
      return;
    }
  }

  public void showError(String errorMsg) {
    switch (kind) {
    case 2:
      MainActivity self = activity;
      self.runOnUiThread(new StatusTask(this, errorMsg, 0));
      return;
    case 3:
      activity.runOnUiThread(new RefreshStatusTask(this, errorMsg, 1));
      return;
    case 4:
      activity.runOnUiThread(new SyncErrorTask(this, errorMsg, 0));
      return;
    default:
      MainActivity self1 = activity;
      self1.runOnUiThread(new FullSyncErrorTask(this, errorMsg, 0));
      return;
    }
  }

  /**
   * Status messages use the tasks' overlay-text variants. That is kind 1 for StatusTask,
   * SyncErrorTask and FullSyncErrorTask, but kind 0 for RefreshStatusTask.
   */
  public void showStatus(String statusMsg) {
    switch (kind) {
    case 2:
      activity.runOnUiThread(new StatusTask(this, statusMsg, 1));
      return;
    case 3:
      activity.runOnUiThread(new RefreshStatusTask(this, statusMsg, 0));
      return;
    case 4:
      activity.runOnUiThread(new SyncErrorTask(this, statusMsg, 1));
      return;
    default:
      MainActivity self1 = activity;
      self1.runOnUiThread(new FullSyncErrorTask(this, statusMsg, 1));
      return;
    }
  }
}
