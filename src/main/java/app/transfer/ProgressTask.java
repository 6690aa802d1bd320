/*
 * Updates the progress overlay on the UI thread. The MainActivity form turns a batch count into a
 * "(Batch x of y)" message. When the total is positive, it also computes a percentage and re-posts
 * it as an overlay-form task with a maximum of 100. The overlay form sets the bar and text
 * directly.
 */
package app.transfer;

import app.log.AppLogger;

import android.widget.ProgressBar;

import app.progress.ProgressOverlay;

import org.cydarel.paiesque.MainActivity;

public final class ProgressTask implements Runnable {
  public final int kind;
  public final Object target;
  public final int max;
  public final int progress;
  public final String text;

  /**
   * The first count lands in max and the second in progress, and run reads them back in the same
   * crossed order. So ("Syncing", 3, 10) shows "Syncing (Batch 3 of 10)" at 30 percent.
   */
  public ProgressTask(MainActivity activity, String message, int current, int total) {
    this.kind = 0;
    this.target = activity;
    this.text = message;
    this.max = current;
    this.progress = total;
  }

  public ProgressTask(ProgressOverlay overlay, int max, int progress, String message) {
    this.kind = 1;
    this.target = overlay;
    this.max = max;
    this.progress = progress;
    this.text = message;
  }

  @Override
  public final void run() {
    String message = this.text;
    int current = this.progress;
    int total = this.max;
    Object obj = this.target;

    switch (this.kind) {
      case 0: {
        MainActivity act = (MainActivity) obj;
        String fullMsg = String.format("%s (Batch %d of %d)", message, total, current);
        // A zero total skips the division and only shows the text.
        if (current > 0) {
          int percent = (int) ((total * 100.0) / current);
          ProgressOverlay progressUi = act.progressUi;
          ((MainActivity) progressUi.activity).runOnUiThread(
              new ProgressTask(progressUi, 100, percent, fullMsg));
        } else {
          act.progressUi.showMessage(fullMsg);
        }
        AppLogger.info("MainActivity", "Batch progress: " + fullMsg);
        break;
      }
      default: {
        ProgressOverlay overlay = (ProgressOverlay) obj;
        ProgressBar bar = (ProgressBar) overlay.progressBar;
        if (bar != null) {
          bar.setMax(total);
          bar.setProgress(current);
        }
        overlay.showMessage(message);
        break;
      }
    }
  }
}
