/*
 * Runs on the UI thread when SyncCallbacks posts it for kind 3. Kind 0 shows a status line on the
 * progress overlay. Any other kind, used for errors, hides the overlay, stops the swipe-refresh
 * spinner and shows "Refresh failed: " with the message.
 */
package app.transfer;

import org.cydarel.paiesque.MainActivity;

public final class RefreshStatusTask implements Runnable {
  public final int kind;
  public final SyncCallbacks owner;
  public final String message;

  public RefreshStatusTask(SyncCallbacks owner, String message, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.message = message;
  }

  @Override
  public final void run() {
    String msg = this.message;

    switch (this.kind) {
      case 0:
        MainActivity self = this.owner.activity;
        self.progressUi.showMessage(msg);
        break;
      default:
        MainActivity act = this.owner.activity;
        act.progressUi.runOnUi(false);
        act.swipeRefresh.setRefreshing(false);
        act.showStatusMessage("Refresh failed: " + msg);
        break;
    }
  }
}
