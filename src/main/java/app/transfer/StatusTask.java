/*
 * Runs on the UI thread when SyncCallbacks posts it for kind 2. Kind 0 hides the progress overlay
 * before passing the message to onHealthConnectError. Any other kind puts the message on the
 * overlay.
 */
package app.transfer;

import org.cydarel.paiesque.MainActivity;

public final class StatusTask implements Runnable {
  public final int kind;   // 0 = error, 1 = status
  public final SyncCallbacks owner;
  public final String message;

  public StatusTask(SyncCallbacks owner, String message, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.message = message;
  }

  @Override
  public final void run() {
    String msg = this.message;

    switch (kind) {
      case 0: {
        MainActivity act = this.owner.activity;
        act.progressUi.runOnUi(false);
        act.onHealthConnectError(msg);
        break;
      }

      default:{
        this.owner.activity.progressUi.showMessage(msg);
        break;
      }
    }
  }
}
