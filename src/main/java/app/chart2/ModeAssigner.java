/*
 * Click handler that switches the chart to METHOD mode when methodMode is true and to ACWR mode
 * otherwise. The flag is fixed at construction.
 */
package app.chart2;

import android.view.View;

import java.util.function.Consumer;

import app.dialog.ModeDialog;
import app.view.ChartView;

public final class ModeAssigner implements Consumer {
    public final ChartView controller;
    public final ModeDialog view;
    public final boolean methodMode;

    public ModeAssigner(ChartView controller, ModeDialog view, boolean methodMode) {
        this.controller = controller;
        this.view = view;
        this.methodMode = methodMode;
    }

    @Override
    public final void accept(Object o) {
        View view = (View) o;
        ChartView controller = this.controller;
        // The ModeDialog given at construction is what gets passed on, not the clicked View.
        controller.selectMode(this.view, this.methodMode ? AnalysisMode.METHOD : AnalysisMode.ACWR);
    }
}
