/*
 * Runs on the UI thread when SyncCallbacks posts it for its default kind. Type 0 hides the
 * progress overlay and shows a "Full sync failed" status. Any other type, which showStatus uses,
 * just puts the message on the overlay.
 */
package app.transfer;

import org.cydarel.paiesque.MainActivity;

public final class FullSyncErrorTask implements Runnable {
  public final int type;
  public final SyncCallbacks owner;
  public final String message;

  public FullSyncErrorTask(SyncCallbacks owner, String message, int type) {
    this.type = type;
    this.owner = owner;
    this.message = message;
  }

  @Override
  public final void run() {
    MainActivity self = this.owner.activity;
    String errorMsg = this.message;

    switch (this.type) {
      case 0:
        self.progressUi.runOnUi(false);
        self.showStatusMessage("Full sync failed: " + errorMsg);
        break;
      default:
        this.owner.activity.progressUi.showMessage(errorMsg);
        break;
    }
  }
}
