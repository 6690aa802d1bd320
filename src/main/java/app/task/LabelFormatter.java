package app.task;

import java.util.function.Consumer;

import app.dispatch.EventDispatcher;

import org.cydarel.paiesque.migration.MigrationActivity;

/**
 * Shrinker-merged holder/consumer; the kind picks the role of the object it was built for.
 * 7: the migration's progress lines go to MigrationActivity's status text (EventDispatcher 23 on
 * the UI thread). 10: the wizard's Health Connect step the status check reports to (target).
 * 12: the recording service the sample collector writes through (service). 15: the Trends day
 * detail view a chart tap opens (onOpenDetail). The object is kept under each of these names.
 */
public final class LabelFormatter implements Consumer<Object> {
    public final int kind;
    public final Object target;
    public final Object onOpenDetail;
    public final Object service;

    public LabelFormatter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.onOpenDetail = target;
        this.service = target;
    }

    @Override
    public void accept(Object value) {
        switch (kind) {
            case 7: {
                MigrationActivity activity = (MigrationActivity) target;
                activity.runOnUiThread(new EventDispatcher(activity, 23, value));
                return;
            }
            default:
                throw new IllegalStateException("No consumer for LabelFormatter kind " + kind);
        }
    }
}
