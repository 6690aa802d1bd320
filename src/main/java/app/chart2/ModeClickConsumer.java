/*
 * Click handler that switches the chart into an analysis mode chosen by an integer selector fixed
 * at construction. It forwards the stored ModeDialog to ChartView.selectMode.
 */
package app.chart2;

import android.view.View;

import java.util.function.Consumer;

import app.dialog.ModeDialog;
import app.view.ChartView;

public final class ModeClickConsumer implements Consumer {
    public final int selector;
    public final ChartView controller;
    public final ModeDialog view;

    @Override
    public final void accept(Object o) {
        int selector = this.selector;
        View view = (View) o;
        // Selector 0 gives ACWR and 1 gives POLARIZED. Selectors 2 and 4 both give SLEEP, and 3
        // and 5 both give PROFILE. Any other value, including negative ones, gives METHOD.
        switch (selector) {
            case 0:
                this.controller.selectMode(this.view, AnalysisMode.ACWR);
                return;
            case 1:
                this.controller.selectMode(this.view, AnalysisMode.POLARIZED);
                return;
            case 2:
                this.controller.selectMode(this.view, AnalysisMode.SLEEP);
                return;
            case 3:
                this.controller.selectMode(this.view, AnalysisMode.PROFILE);
                return;
            case 4:
                this.controller.selectMode(this.view, AnalysisMode.SLEEP);
                return;
            case 5:
                this.controller.selectMode(this.view, AnalysisMode.PROFILE);
                return;
            default:
                this.controller.selectMode(this.view, AnalysisMode.METHOD);
                return;
        }
    }

    public ModeClickConsumer(ChartView controller, ModeDialog view, int selector) {
        this.selector = selector;
        this.controller = controller;
        this.view = view;
    }
}
