/*
 * Holds an activity and a flag so a message pair can be shown later: each postMessage call wraps
 * both strings and the flag in a UiActionTask and posts it to the activity's UI thread.
 */
package app.analysis;

import org.cydarel.paiesque.analysis.AnalysisActivity;

public final class ActivityNotifier {
   public final AnalysisActivity activity;
   public final boolean flag;

   public ActivityNotifier(AnalysisActivity activity, boolean flag) {
      this.activity = activity;
      this.flag = flag;
   }

   public final void postMessage(String primary, String secondary) {
      int message = AnalysisActivity.initialMode;

      AnalysisActivity context = this.activity;
      boolean flag = this.flag;
      // UiActionTask takes secondary before primary, so its argument order is the reverse of
      // postMessage's; swapping them here would swap the two texts.
      context.runOnUiThread(new UiActionTask(context, secondary, primary, flag));
   }
}
