/*
 * One dialog click listener serves five different dialogs, with the choice field picking the
 * branch. The generic constructor stores five untyped slots whose meaning depends on choice. The
 * two typed constructors fix choice to 0 or 1 and put their arguments into matching slots. On
 * click, each branch casts the slots back and reads the current state of spinners, check boxes or
 * radio buttons. It then submits a background task, applies chart settings directly, or starts an
 * async share. The casts in onClick must match what the constructor stored, or a
 * ClassCastException follows.
 */
package app.device;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

import app.analysis.MetricType;
import app.analysis.SharingSettingsSaver;
import app.analysis.TrimpSummaryBinder;
import app.concurrent.AppExecutors;
import app.chat.AppUtils;
import app.core.SettingsStore;
import app.log.AppLogger;
import app.chat.ShareTask;

import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.analysis.SessionChartView;
import org.cydarel.paiesque.chat.ShareIntoActivity;
import org.cydarel.paiesque.recording.RecordingActivity;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    /**
     * Values 0 and 1 are set only by the typed constructors. Values 2, 3 and any other value come
     * only through the generic constructor and select the remaining branches.
     */
    public final int choice;
    /**
     * These are untyped slots whose contents depend on choice. For choice 1, context holds a
     * double[] and payload holds the SettingsStore, so the slot names do not describe the
     * contents.
     */
    public final Object context;
    public final Object payload;
    public final Object control1;
    public final Object control2;
    public final Object extra;

    public ChoiceClickListener(Object context, Object payload, Object control1, Object control2, Object extra, int choice) {
        this.choice = choice;
        this.context = context;
        this.payload = payload;
        this.control1 = control1;
        this.control2 = control2;
        this.extra = extra;
    }

    /**
     * Constructor for choice 0. spinner indexes floatOptions and spinner2 indexes intOptions, so
     * each array needs at least as many entries as its spinner has items.
     */
    public ChoiceClickListener(RecordingActivity activity, float[] floatOptions, Spinner spinner, int[] intOptions, Spinner spinner2) {
        this.choice = 0;
        this.context = activity;
        this.payload = floatOptions;
        this.control1 = spinner;
        this.extra = intOptions;
        this.control2 = spinner2;
    }

    /**
     * Constructor for choice 1. The double array goes into context and the settings store into
     * payload, and the case 1 branch reads them from exactly those slots.
     */
    public ChoiceClickListener(int[] intOptions, Spinner spinner, Spinner spinner2, double[] doubleOptions, SettingsStore settingsStore) {
        this.choice = 1;
        this.extra = intOptions;
        this.control1 = spinner;
        this.control2 = spinner2;
        this.context = doubleOptions;
        this.payload = settingsStore;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.choice) {
            case 0:
                RecordingActivity recordingActivity = (RecordingActivity) this.context;
                // The spinner's selected position indexes the parallel array, so position 2 picks
                // floatOptions[2]. getSelectedItemPosition returns -1 when nothing is selected,
                // which would index out of bounds.
                float selectedFloat = ((float[]) this.payload)[((Spinner) this.control1).getSelectedItemPosition()];
                int selectedInt = ((int[]) this.extra)[((Spinner) this.control2).getSelectedItemPosition()];
                int noOptions = RecordingActivity.NO_OPTIONS;
                AppExecutors.getInstance().background.execute(new DistanceConfigUpdater(recordingActivity, selectedFloat, selectedInt));
                return;
            case 1:
                int selectedWindow = ((int[]) this.extra)[((Spinner) this.control1).getSelectedItemPosition()];
                double selectedDouble = ((double[]) this.context)[((Spinner) this.control2).getSelectedItemPosition()];
                SettingsStore settingsStore = (SettingsStore) this.payload;
                int noOptions2 = RecordingActivity.NO_OPTIONS;
                AppExecutors.getInstance().background.execute(new HrvWindowSettingsTask(settingsStore, selectedWindow, selectedDouble));
                return;
            case 2:
                AnalysisActivity analysisActivity = (AnalysisActivity) this.context;
                boolean isChecked = ((CheckBox) this.payload).isChecked();
                boolean isChecked2 = ((RadioButton) this.control1).isChecked();
                boolean isChecked3 = ((CheckBox) this.control2).isChecked();
                // Only element 0 of the array is read, and it is read at click time, so a value
                // placed in it after construction is what gets saved.
                String selection = ((String[]) this.extra)[0];
                int mode = AnalysisActivity.initialMode;
                AppExecutors.getInstance().background.execute(new SharingSettingsSaver(analysisActivity, isChecked, isChecked2, isChecked3, selection));
                return;
            case 3:
                TrimpSummaryBinder trimpSummaryBinder = (TrimpSummaryBinder) this.context;
                boolean[] selected = (boolean[]) this.payload;
                MetricType[] metrics = (MetricType[]) this.control1;
                CheckBox checkBox = (CheckBox) this.control2;
                CheckBox checkBox2 = (CheckBox) this.extra;
                SettingsStore settingsStore2 = trimpSummaryBinder.sessionData;
                SessionChartView sessionChartView = trimpSummaryBinder.chartView;
                ArrayList<MetricType> arrayList = new ArrayList<>();
                // Walks exactly the first five entries of both arrays in parallel, so selected and
                // metrics need at least five elements in matching order. For example, selected =
                // {false, true, false, false, true} adds metrics[1] and metrics[4].
                for (int index = 0; index < 5; index++) {
                    if (selected[index]) {
                        arrayList.add(metrics[index]);
                    }
                }
                // At least one metric is always shown.
                if (arrayList.isEmpty()) {
                    arrayList.add(MetricType.HR);
                }
                // The chart view is updated directly on the calling thread, before the choices are
                // persisted.
                sessionChartView.setActiveMetrics(arrayList);
                sessionChartView.setShowElapsed(checkBox.isChecked());
                sessionChartView.setCompressGaps(checkBox2.isChecked());
                // The list is never empty at this point, so metric1 is always its first entry. A
                // one-item list saves SPEED as metric2, and a list of three or more saves only its
                // first two.
                MetricType metricType = arrayList.size() >= 1 ? arrayList.get(0) : MetricType.HR;
                MetricType metricType2 = arrayList.size() >= 2 ? arrayList.get(1) : MetricType.SPEED;
                String name = metricType.name();
                String name2 = metricType2.name();
                AppLogger.debug("AnalysisChartController", "Saving metrics: m1=" + name + ", m2=" + name2);
                settingsStore2.putStringSetting("analysis_metric1", name, "general");
                settingsStore2.putStringSetting("analysis_metric2", name2, "general");
                return;
            default:
                ShareIntoActivity shareIntoActivity = (ShareIntoActivity) this.context;
                TextInputEditText textInputEditText = (TextInputEditText) this.payload;
                ArrayList arrayList2 = (ArrayList) this.control1;
                String sharedValue = (String) this.control2;
                String sharedExtra = (String) this.extra;
                int noOptions3 = ShareIntoActivity.NO_OPTIONS;
                // The default branch hands two runnables to AppUtils.runAsync. One is a
                // TaskRunnable built from the text field, list and two strings, and the other is a
                // ShareTask over the same list. How they are sequenced is left to runAsync.
                AppUtils.runAsync(shareIntoActivity, new TaskRunnable(shareIntoActivity, textInputEditText, arrayList2, sharedValue, sharedExtra), new ShareTask(shareIntoActivity, arrayList2, 1));
                return;
        }
    }
}
