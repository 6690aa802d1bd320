package com.google.android.material.datepicker;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.emoji2.text.n_2;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;

import app.health.HealthSharingHelper;
import app.heartrate.ui.DeviceChooseClickListener;
import app.listeners2.HealthConnectStep;
import app.trends.DataManager;

import org.cydarel.paiesque.MainActivity;

/**
 * Shrinker-merged click listener (not part of the material date picker); the kind picks the
 * action. 4: the setup wizard's "Open Health Connect". 10: the Trends device chip opens the
 * device chooser. 11: the Trends layers button opens the layers sheet.
 */
public final class s_2 implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public s_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 4: {
                Activity activity = (Activity) ((HealthConnectStep) target).host;
                try {
                    activity.startActivity(HealthSharingHelper.createHealthConnectIntent(activity));
                } catch (Exception e) {
                    Toast.makeText(activity, "Cannot open Health Connect", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 10: {
                // The chooser lists the names the device loader stored on the chip manager; the
                // current one is shown in bold.
                DataManager manager = (DataManager) target;
                MainActivity activity = (MainActivity) manager.context;
                ArrayList names = (ArrayList) manager.recordingRepository;
                if (names == null || names.isEmpty()) {
                    Toast.makeText(activity, activity.getString(org.cydarel.paiesque.R.string.no_devices_available), Toast.LENGTH_SHORT).show();
                    break;
                }
                BottomSheetDialog dialog = new BottomSheetDialog(activity);
                n_2 ui = new n_2(activity, '\0');
                LinearLayout list = ui.f();
                list.setPadding(ui.g(16), ui.g(8), ui.g(16), ui.g(16));
                list.addView(ui.t("Device"));
                for (Object entry : names) {
                    String name = (String) entry;
                    TextView row = ui.b(name);
                    row.setPadding(ui.g(8), ui.g(12), ui.g(8), ui.g(12));
                    if (name.equals(manager.dbExecutor)) row.setTypeface(row.getTypeface(), Typeface.BOLD);
                    row.setOnClickListener(new DeviceChooseClickListener(manager, dialog, false, name));
                    list.addView(row);
                }
                dialog.setContentView(list);
                dialog.show();
                break;
            }
            case 11:
                // The Trends layers button opens the layers sheet.
                new app.dialog.ModeDialog((app.view.ChartView) target).show();
                break;
            default:
                throw new IllegalStateException("No click action for kind " + kind);
        }
    }
}
