/*
 * Runnable that forwards one DeviceInfo2 sample and two double values to the activity's
 * applyTrackLocation; it does no work of its own and runs on whatever thread executes it.
 */
package app.analysis;

import app.device.DeviceInfo2;

import org.cydarel.paiesque.analysis.AnalysisActivity;

public final class AnalysisUpdateTask implements Runnable {
   public final AnalysisActivity activity;
   public final DeviceInfo2 sample;
   public final double valueA;
   public final double valueB;

   public AnalysisUpdateTask(AnalysisActivity activity, DeviceInfo2 sample, double valueA, double valueB) {
      this.activity = activity;
      this.sample = sample;
      this.valueA = valueA;
      this.valueB = valueB;
   }

	@Override
   public final void run() {
      int mode = AnalysisActivity.initialMode;

      AnalysisActivity target = this.activity;
      Double first = this.valueA;
      Double second = this.valueB;
      // All three arguments were fixed when the task was built, so a task queued earlier applies
      // its own sample and values even if newer ones exist by the time it runs.
      target.applyTrackLocation(this.sample, first, second);
   }
}
