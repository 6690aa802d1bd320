/*
 * Serves two roles, and the constructor decides which one. When built from a counter, a
 * TrimpCalculator and a result map, collectDay scores one day's readings with up to four TRIMP
 * methods and stores the results by date. When built from a service locator, a dispatcher and a
 * provider, execute registers the HRV settings task on the environment's callback and launches a
 * coroutine. Each method casts the fields to its own role's types, so it works only on an instance
 * made by the matching constructor.
 */
package app.trends;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.HashMap;

import app.log.AppLogger;
import i8.ServiceLocator;
import k8.ReadingsSource;
import kb.CoroutineLauncher;
import kb.Dispatcher;
import kb.HrvSettingsDialogTask;
import kb.Keys;
import app.dispatch2.DefaultHandler;
import app.dispatch2.DispatchBlock;
import app.dispatch2.DispatchRunnable;
import r8.ProviderFactory;
import s.Callback;
import s.Environment;
import s.Task;
import intensity.LactateWeighting;
import intensity.MetricSummary;
import intensity.TrimpCalculator;
import app.core.DispatchHolder;

public final class DailyReadingsCollector implements Task {
    public final Object subject;
    public final Object processor;
    public final Serializable payload;

    public DailyReadingsCollector(ServiceLocator serviceLocator, Dispatcher dispatcher, ProviderFactory providerFactory) {
        this.subject = serviceLocator;
        this.processor = dispatcher;
        this.payload = (ReadingsSource) providerFactory;
    }

    public void collectDay(LocalDate date, DispatchHolder holder) {
        // Every call adds the day's reading count to subject[0], including days later skipped for
        // having fewer than 10 readings.
        int length = ((long[]) holder.target).length;
        ((int[]) this.subject)[0] = length + ((int[]) this.subject)[0];
        if (length < 10) {
            AppLogger.debug("DataManager", String.format("Skipping %s: insufficient readings (%d)", date, Integer.valueOf(length)));
            return;
        }
        HashMap hashMap = new HashMap();
        hashMap.put(1, ((TrimpCalculator) this.processor).computeTrimp(holder, 1));
        hashMap.put(2, ((TrimpCalculator) this.processor).computeTrimp(holder, 2));
        // Method 3 runs only when the calculator has a lab profile, so a day's map may lack key 3.
        if (((TrimpCalculator) this.processor).labProfile != null) {
            hashMap.put(3, ((TrimpCalculator) this.processor).computeTrimp(holder, 3));
        }
        MetricSummary summary2 = ((TrimpCalculator) this.processor).computeTrimp(holder, 4);
        // scale the summary down so its value does not exceed 75
        double min = summary2.trimpScore > 75.0d ? 75.0d / summary2.trimpScore : 1.0d;
        // A score of 150 gives a factor of 0.5, which halves the total and the three zone scores
        // while the zone times stay unchanged.
        if (min < 1.0d) {
            summary2 = new MetricSummary(summary2.trimpScore * min, summary2.timeLowSeconds, summary2.timeModerateSeconds, summary2.timeHighSeconds, summary2.scoreLow * min, summary2.scoreModerate * min, summary2.scoreHigh * min);
        }
        hashMap.put(4, summary2);
        ((HashMap) this.payload).put(date, hashMap);
    }

    @Override // s.Task
    public Object execute(Environment environment) {
        HrvSettingsDialogTask hrvSettingsDialogTask = (HrvSettingsDialogTask) ((ServiceLocator) this.subject).get(Keys.HRV_SETTINGS);
        DispatchRunnable dispatchRunnable = new DispatchRunnable(0, hrvSettingsDialogTask);
        DefaultHandler defaultHandler = DefaultHandler.INSTANCE;
        Callback callback = environment.callback;
        // With no callback, the settings task is not registered, but the coroutine is still
        // launched.
        if (callback != null) {
            callback.register(dispatchRunnable, defaultHandler);
        }
        return CoroutineLauncher.launch$default(CoroutineLauncher.scopeOf((ServiceLocator) this.subject), null, (Dispatcher) this.processor, new DispatchBlock((ProviderFactory) this.payload, environment, null), 1);
    }

    public DailyReadingsCollector(int[] counter, TrimpCalculator trimpCalculator, HashMap results) {
        this.subject = counter;
        this.processor = trimpCalculator;
        this.payload = results;
    }
}
