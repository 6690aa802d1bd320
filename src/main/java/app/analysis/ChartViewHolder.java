/*
 * Pairs a SessionChartView with an int index in one immutable holder.
 */
package app.analysis;

import org.cydarel.paiesque.analysis.SessionChartView;

public final class ChartViewHolder {
   public final int index;
   public final SessionChartView view;

   public ChartViewHolder(SessionChartView view, int index) {
      this.index = index;
      this.view = view;
   }
}
