/*
 * Runs on the UI thread when SyncCallbacks posts it for kind 4. Type 0 hides the progress overlay,
 * logs the error and passes it to onHealthConnectError. Any other type only puts the message on
 * the overlay.
 */
package app.transfer;

import app.log.AppLogger;

import org.cydarel.paiesque.MainActivity;

public final class SyncErrorTask implements Runnable {
  public final int type;
  public final SyncCallbacks owner;
  public final String message;

  public SyncErrorTask(SyncCallbacks owner, String message, int type) {
    this.type = type;
    this.owner = owner;
    this.message = message;
  }

  @Override
  public final void run() {
    String msg = this.message;
    switch (this.type) {
      case 0:
        MainActivity self = this.owner.activity;

        // Turn off loading UI state
        self.progressUi.runOnUi(false);

        // Log error
        AppLogger.error("MainActivity", "Sync error: " + msg);

        self.onHealthConnectError(msg);
        break;
      default:
        this.owner.activity.progressUi.showMessage(msg);
        break;
    }
  }
}
