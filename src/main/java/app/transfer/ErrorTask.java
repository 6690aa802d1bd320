/*
 * Runs on the UI thread to report a caught exception from MainActivity work, choosing the reaction
 * by kind and appending the exception's message to each text. Kinds 1, 3, 4 and the default hide
 * the progress overlay first, and kind 3 also stops the swipe-refresh spinner. Kind 2 refreshes
 * the view before its toast, and kind 0 goes straight to onError.
 */
package app.transfer;

import android.widget.Toast;

import org.cydarel.paiesque.MainActivity;

public final class ErrorTask implements Runnable {
  public final int kind;
  public final MainActivity activity;
  public final Exception error;

  public ErrorTask(MainActivity activity, Exception error, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.error = error;
  }

  @Override
  public final void run() {
    Exception ex = this.error;
    MainActivity act = this.activity;

    switch (this.kind) {
      case 0:
        act.onError("Failed to start calculation: " + ex.getMessage());
        break;
      case 1:
        act.progressUi.runOnUi(false);
        act.showStatusMessage("Full sync failed: " + ex.getMessage());
        break;
      case 2:
        act.refreshAfterSync();
        Toast.makeText(act, act.getString(2131820863, ex.getMessage()), Toast.LENGTH_LONG)
            .show();
        break;
      case 3:
        act.progressUi.runOnUi(false);
        act.swipeRefresh.setRefreshing(false);
        act.showStatusMessage("Refresh failed: " + ex.getMessage());
        break;
      case 4:
        act.progressUi.runOnUi(false);
        Toast.makeText(act, "Error checking permissions: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        break;
      default:
        act.progressUi.runOnUi(false);
        act.onHealthConnectError("Unexpected error: " + ex.getMessage());
        break;
    }
  }
}
