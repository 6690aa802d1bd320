package app.health.lambda;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.material.slider.LabelFormatter;

import app.transfer.PermissionResultConsumer;

import java.util.Set;

import org.cydarel.paiesque.settings.PAISettingsActivity;

/**
 * target's type depends on the interface used. getFormattedValue needs a PAISettingsActivity and onActivityResult needs
 * a PermissionResultConsumer. Otherwise the cast throws ClassCastException.
 */
public final class ExpValueFormatter implements ActivityResultCallback, LabelFormatter {
    public final Object target;

    public ExpValueFormatter(Object obj) {
        target = obj;
    }

    @Override
    public String getFormattedValue(float value) {
        PAISettingsActivity activity = (PAISettingsActivity) target;
        // Labels show e^value, so the slider runs on a log scale: 0 shows 1, 2.3026 shows about
        // 10.
        double exp = Math.exp(value);
        return activity.valueFormat.format(exp);
    }

    @Override
    public void onActivityResult(Object obj) {
        Set set = (Set) obj;
        ((PermissionResultConsumer) target).accept(set);
    }
}
