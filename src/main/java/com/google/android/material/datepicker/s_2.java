package com.google.android.material.datepicker;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.emoji2.text.n_2;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;

import app.analysis.AnalysisSessionController;
import app.analysis.DeviceIdentity;
import app.analysis.MapHelper;
import app.concurrent.AppExecutors;
import app.core.DispatchHolder;
import app.health.HealthSharingHelper;
import app.health.PrefsProvider;
import app.health.ServerConfig;
import app.heartrate.ui.DeviceChooseClickListener;
import app.listeners2.HealthConnectStep;
import app.listeners2.WizardStepPage;
import app.trends.DataManager;

import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.analysis.AnalysisActivity;

/**
 * Shrinker-merged click listener (not part of the material date picker); the kind picks the
 * action. 4: the setup wizard's "Open Health Connect". 5: the wizard's sharing page "Test
 * connection". 6: the analysis map's "Locate me". 8: its "Recentre". 10: the Trends device chip
 * opens the device chooser. 11: the Trends layers button opens the layers sheet.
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
            case 5: {
                // Asks the selected sharing server once, on the network executor, and shows the
                // answer under the button.
                WizardStepPage page = (WizardStepPage) target;
                Activity activity = page.host;
                TextView result = page.summary;
                result.setVisibility(View.VISIBLE);
                ServerConfig server = PrefsProvider.selectedServer(activity);
                if (server == null) {
                    result.setText("No sharing server is set.");
                    break;
                }
                result.setText("Testing\u2026");
                AppExecutors.getInstance().network.execute(() -> {
                    String text;
                    try {
                        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(server.url).openConnection();
                        if (server.key != null) connection.setRequestProperty("X-Api-Key", server.key);
                        connection.setRequestProperty("User-Agent", "Paiesque/143");
                        connection.setRequestProperty("X-Paiesque-Protocol", String.valueOf(4));
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        int code = connection.getResponseCode();
                        connection.disconnect();
                        if (code >= 200 && code < 300) {
                            text = "Connection OK.";
                        } else if (code == 401 || code == 403) {
                            text = "The server was reached but refused the key (HTTP " + code + ").";
                        } else {
                            text = "The server answered HTTP " + code + ".";
                        }
                    } catch (Exception e) {
                        text = "No connection: " + e.getMessage();
                    }
                    String shown = text;
                    activity.runOnUiThread(() -> result.setText(shown));
                });
                break;
            }
            case 6: {
                // Locate me: without the fine location permission it is asked for (request 2001,
                // answered in AnalysisActivity.onRequestPermissionsResult); otherwise location
                // tracking is turned on or off.
                DataManager locateMe = (DataManager) target;
                AnalysisActivity activity = (AnalysisActivity) locateMe.context;
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2001);
                    break;
                }
                MapHelper helper = (MapHelper) ((DispatchHolder) locateMe.settingsManager).delegate;
                helper.setLocationTracking(!helper.locationTracking);
                locateMe.updateLocationButton();
                break;
            }
            case 8: {
                // Recentre: back to the last plotted point, or else to the selected device's
                // peer marker; then the button hides again.
                DispatchHolder recentre = (DispatchHolder) target;
                DispatchHolder mapController = (DispatchHolder) recentre.delegate;
                DeviceIdentity device = ((AnalysisSessionController) recentre.target).selection;
                double[] point = mapController.lastKnownCoordinates();
                if (point == null && device != null) {
                    point = mapController.findCoordinates(device.manufacturer, device.model);
                }
                if (point != null) {
                    mapController.updateCenter(point[0], point[1]);
                }
                recentre.updateButtonVisibility();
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
