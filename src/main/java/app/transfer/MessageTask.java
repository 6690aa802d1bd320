/*
 * Applies a message to MainActivity on the UI thread in one of four ways chosen by kind. These are
 * a formatted toast followed by a title update, a progress overlay reset to 0 of 100 with the
 * message, or a Health Connect error dialog. The fourth is a no-heart-rate-data notice that also
 * clears the overlay and swipe-refresh spinner.
 */
package app.transfer;

import android.widget.Toast;

import app.progress.ProgressOverlay;

import org.cydarel.paiesque.MainActivity;

public final class MessageTask implements Runnable {
  public final int kind;
  public final MainActivity activity;
  public final String message;

  public MessageTask(MainActivity activity, String message, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.message = message;
  }

  @Override
  public final void run() {
    String msg = this.message;
    MainActivity act = this.activity;

    switch (this.kind) {
      case 0:
        Toast.makeText(act, act.getString(2131820862, msg), Toast.LENGTH_LONG).show();
        act.updateTitle();
        break;
      case 1: {
        // The overlay is shown before the ProgressTask is posted, which then sets the bar to 0 of
        // 100 and displays the message.
        act.progressUi.runOnUi(true);
        ProgressOverlay progressUi = act.progressUi;
        ((MainActivity) progressUi.activity).runOnUiThread(new ProgressTask(progressUi, 100, 0, msg));
        break;
      }
      case 2: {
        // Error dialog offering a retry or falling back to the local database
        F0.e_2 builder = new F0.e_2(act);
        e.b params = (e.b) builder.d;
        params.d = "Health Connect Error";
        params.f = "Error: " + msg
            + "\n\nPlease make sure:\n1. Health Connect is installed\n2. You have heart rate data in Health Connect";
        params.g = "Retry";
        // Retry uses DialogClickListener kind 0, which calls initializeFromHealthConnect. Cancel
        // uses kind 1, which reloads devices only if the local database file exists.
        params.h = new DialogClickListener(act, 0);
        params.i = "Cancel";
        params.j = new DialogClickListener(act, 1);
        builder.a().show();
        break;
      }
      default:
        act.progressUi.runOnUi(false);
        act.swipeRefresh.setRefreshing(false);
        Toast.makeText(act, "No heart rate data available for " + msg + ". "
                                +
                                "This device may not support heart rate monitoring.",
            Toast.LENGTH_LONG).show();
        break;
    }
  }
}
