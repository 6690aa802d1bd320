package app.health.lambda;

import callbacks.ValueCallback;
import format.LabelFormatter;
import app.transfer.PermissionResultConsumer;

import java.util.Set;

import org.cydarel.paiesque.settings.PAISettingsActivity;

/**
 * target's type depends on the interface used. formatLabel needs a PAISettingsActivity and b needs
 * a PermissionResultConsumer. Otherwise the cast throws ClassCastException.
 */
public final class ExpValueFormatter implements androidx.activity.result.b, LabelFormatter, ValueCallback {
    public final Object target;

    public ExpValueFormatter(Object obj) {
        target = obj;
    }

    @Override
    public String formatLabel(float value) {
        PAISettingsActivity activity = (PAISettingsActivity) target;
        // Labels show e^value, so the slider runs on a log scale: 0 shows 1, 2.3026 shows about
        // 10.
        double exp = Math.exp(value);
        return activity.valueFormat.format(exp);
    }

    @Override
    public void b(Object obj) {
        Set set = (Set) obj;
        ((PermissionResultConsumer) target).accept(set);
    }
}
