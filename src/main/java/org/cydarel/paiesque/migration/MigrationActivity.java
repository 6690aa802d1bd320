/*
 * Shows a migration status screen and starts background work on creation: it sets the layout,
 * keeps the status TextView, registers a lifecycle-bound back-press callback and runs an
 * EventDispatcher carrying a DeviceDao on the shared executor.
 */
package org.cydarel.paiesque.migration;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import app.callbacks.DailyMarker;
import app.core.DeviceDao;
import app.dispatch.EventDispatcher;
import app.concurrent.AppExecutors;
import app.task.LabelFormatter;

import org.cydarel.paiesque.R;

public class MigrationActivity extends AppCompatActivity {
    public static final int DEFAULT_STATE = 0;

    public TextView statusText;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_migration);
        statusText = findViewById(R.id.migration_status);

        getOnBackPressedDispatcher().addCallback(this, new DailyMarker(true));

        DeviceDao task = new DeviceDao(this);
        // Assigned before execute is called, so the queued task sees the formatter.
        task.formatter = new LabelFormatter(7, this);
        AppExecutors.getInstance().executor.execute(new EventDispatcher(this, 22, task));
    }
}
