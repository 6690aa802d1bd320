/*
 * Routes one callback value to one of three targets, chosen by kind: a permission result for the
 * setup wizard, a permission result for the recording screen, or a finished styled text for an HRV
 * text factory. The expected type of the value depends on kind, so each instance must receive only
 * values that match the kind it was built with, or the casts fail.
 */
package app.listeners2;

import android.text.Spannable;
import android.widget.Toast;

import java.util.Set;
import java.util.function.Consumer;

import app.chart2.HrvTextFactory;
import app.collections.ArrayUtils;
import app.log.AppLogger;
import app.permissions.PermissionNames;
import app.records.FilterState;
import app.records.SampleSet;
import app.reflect.ClassResolvers;
import app.runnables.DispatchRunnable;

import org.cydarel.paiesque.onboarding.SetupWizardActivity;
import org.cydarel.paiesque.recording.RecordingActivity;

/**
 * Consumer that hands permission results and finished texts to the object
 * it was created for; {@code kind} selects the target.
 */
public final class ResultConsumer implements Consumer<Object> {
    public final Object target;
    public final int kind;

    public ResultConsumer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0: {
                SetupWizardActivity activity = (SetupWizardActivity) target;
                Set<?> granted = (Set<?>) value;
                // The wizard becomes ready only if the granted set contains the heart-rate read
                // permission; its pending dispatch task then runs whenever one is set.
                activity.ready = granted.contains("android.permission.health.READ_HEART_RATE");
                DispatchRunnable callback = activity.dispatchTask;
                if (callback != null) {
                    callback.run();
                }
                break;
            }
            case 1: {
                RecordingActivity activity = (RecordingActivity) target;
                Set<?> granted = (Set<?>) value;
                Set<?> required = androidx.emoji2.text.n_2.k();
                String[] recordPermissions = new String[2];
                recordPermissions[0] = PermissionNames.permissionFor(ClassResolvers.DEFAULT.resolve(FilterState.class));
                recordPermissions[1] = PermissionNames.permissionFor(ClassResolvers.DEFAULT.resolve(SampleSet.class));
                Set<?> recordPermissionSet = ArrayUtils.toSet(recordPermissions);
                // Everything in the required set and both record permissions must be granted; if
                // any is missing, the result is logged and a toast is shown, and nothing else is
                // changed here.
                boolean allGranted = granted.containsAll(required) && granted.containsAll(recordPermissionSet);
                AppLogger.debug("RecordingActivity", "Health Connect permissions result: allGranted=" + allGranted);
                if (!allGranted) {
                    Toast.makeText(activity,
                            "Health Connect permissions not fully granted \u2013 recording will not save to Health Connect.",
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Every kind other than 0 and 1 ends up here, so the value must be a Spannable.
            default: ((HrvTextFactory) target).handleHrvTextReady((Spannable) value); break;
        }
    }
}
