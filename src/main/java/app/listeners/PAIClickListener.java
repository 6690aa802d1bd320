/*
 * Handles the button clicks of the PAI settings screen, with the integer action fixed at
 * construction choosing the behaviour. Six codes and the default toggle an info row and its
 * optional arrow title. One code resets the calibration factor display to a per-method default.
 * Another saves the calibration factor under a key chosen by the checked method radio, then stores
 * the method name and zone method and closes the screen. Every branch catches its own exceptions
 * and logs them rather than throwing them to the caller.
 */
package app.listeners;

import android.app.Activity;
import android.view.View;

import app.log.AppLogger;
import app.profile.SettingsManager;

import org.cydarel.paiesque.settings.PAISettingsActivity;

/**
 * Action codes: 0 Banister row, 1 iTRIMP row, 2 reset factor, 3 save, 4 LT-TRIMP row, 5 HR max
 * row, 6 HRR row, and any other value the behavior row.
 */
public final class PAIClickListener implements View.OnClickListener {
    public final int action;
    public final PAISettingsActivity activity;

    public PAIClickListener(PAISettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        PAISettingsActivity a = activity;
        switch (action) {
            case 5:
                try {
                    // The title views may be null, so only the row itself is required; a null row
                    // throws, and the catch logs it without toggling anything.
                    if (a.hrmaxInfoRow.getVisibility() == View.GONE) {
                        a.hrmaxInfoRow.setVisibility(View.VISIBLE);
                        if (a.hrmaxTitle != null) {
                            a.hrmaxTitle.setText("▲");
                        }
                    } else {
                        a.hrmaxInfoRow.setVisibility(View.GONE);
                        if (a.hrmaxTitle != null) {
                            a.hrmaxTitle.setText("▼");
                        }
                    }
                } catch (Exception e) {
                    AppLogger.error("PAISettingsActivity", "Error toggling comparison section", e);
                }
                break;

            case 6:
                try {
                    if (a.hrrInfoRow.getVisibility() == View.GONE) {
                        a.hrrInfoRow.setVisibility(View.VISIBLE);
                        if (a.hrrTitle != null) {
                            a.hrrTitle.setText("▲");
                        }
                    } else {
                        a.hrrInfoRow.setVisibility(View.GONE);
                        if (a.hrrTitle != null) {
                            a.hrrTitle.setText("▼");
                        }
                    }
                } catch (Exception e) {
                    AppLogger.error("PAISettingsActivity", "Error toggling references section", e);
                }
                break;

            case 1:
                try {
                    if (a.itrimpInfoRow.getVisibility() == View.GONE) {
                        a.itrimpInfoRow.setVisibility(View.VISIBLE);
                        if (a.itrimpTitle != null) {
                            a.itrimpTitle.setText("▲");
                        }
                    } else {
                        a.itrimpInfoRow.setVisibility(View.GONE);
                        if (a.itrimpTitle != null) {
                            a.itrimpTitle.setText("▼");
                        }
                    }
                } catch (Exception e) {
                    AppLogger.error("PAISettingsActivity", "Error toggling intensity section", e);
                }
                break;

            case 2:
                try {
                    // LT-TRIMP is the fallback whenever neither the Banister nor the iTRIMP radio
                    // exists and is checked. With no radio checked the display resets to 3.2, with
                    // Banister checked to 1.0, and with iTRIMP checked to 0.48.
                    double currentMethod = 3.2; // default lttrimp
                    if (a.banisterRadio != null && a.banisterRadio.isChecked()) {
                        currentMethod = 1.0;
                    } else if (a.itrimpRadio != null && a.itrimpRadio.isChecked()) {
                        currentMethod = 0.48;
                    }
                    a.setFactorDisplay((float) currentMethod);
                    // The toast follows the display call, so it appears only if that call did not
                    // throw.
                    android.widget.Toast.makeText(
                            a,
                            "Reset to method-specific default",
                            android.widget.Toast.LENGTH_SHORT)
                            .show();
                } catch (Exception e) {
                    AppLogger.error("PAISettingsActivity", "Error in use defaults", e);
                }
                break;

            default:
                try {
                    // An unlisted action code lands here, so any code outside 0 to 6 toggles the
                    // behavior row.
                    if (a.behaviorInfoRow.getVisibility() == View.GONE) {
                        a.behaviorInfoRow.setVisibility(View.VISIBLE);
                        if (a.behaviorTitle != null) {
                            a.behaviorTitle.setText("▲");
                        }
                    } else {
                        a.behaviorInfoRow.setVisibility(View.GONE);
                        if (a.behaviorTitle != null) {
                            a.behaviorTitle.setText("▼");
                        }
                    }
                } catch (Exception e) {
                    AppLogger.error("PAISettingsActivity", "Error toggling PAI behavior section", e);
                }
                break;

            // Case labels after default are still matched by value, so code 0 reaches this branch.
            case 0:
                try {
                    if (a.banisterInfoRow.getVisibility() == View.GONE) {
                        a.banisterInfoRow.setVisibility(View.VISIBLE);
                        if (a.banisterTitle != null) {
                            a.banisterTitle.setText("▲");
                        }
                    } else {
                        a.banisterInfoRow.setVisibility(View.GONE);
                        if (a.banisterTitle != null) {
                            a.banisterTitle.setText("▼");
                        }
                    }
                } catch (Exception e) {
                    AppLogger.error("PAISettingsActivity", "Error toggling PAI target section", e);
                }
                break;

            case 4:
                try {
                    if (a.lttrimpInfoRow.getVisibility() == View.GONE) {
                        a.lttrimpInfoRow.setVisibility(View.VISIBLE);
                        if (a.lttrimpTitle != null) {
                            a.lttrimpTitle.setText("▲");
                        }
                    } else {
                        a.lttrimpInfoRow.setVisibility(View.GONE);
                        if (a.lttrimpTitle != null) {
                            a.lttrimpTitle.setText("▼");
                        }
                    }
                } catch (Exception e) {
                    AppLogger.error("PAISettingsActivity", "Error toggling why formula section", e);
                }
                break;

            case 3:
                try {
                    // With no settings manager the click only shows a toast and returns, so
                    // nothing is saved and the screen stays open.
                    if (a.settingsManager == null) {
                        android.widget.Toast.makeText(
                                a,
                                "Settings manager unavailable",
                                android.widget.Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }

                    // The slider holds the natural log of the factor, so its value is
                    // exponentiated and then kept between 0.2 and 5.0: a value of 0 gives 1.0, and
                    // 2.0 gives about 7.39, which is lowered to 5.0, while -2.0 gives about 0.135,
                    // which is raised to 0.2.
                    float logFactor = a.thresholdSlider.getValue();
                    double factor = Math.exp(logFactor);

                    // Clamp to valid range
                    factor = Math.max(0.2f, Math.min(5.0, factor));

                    // Save to method-specific calibration key
                    String calibrationKey;
                    String methodName;
                    SettingsManager manager = a.settingsManager;
                    // The radio order used by the reset action also decides the key: Banister if
                    // checked, otherwise iTRIMP if checked, otherwise LT-TRIMP. Each method keeps
                    // its own calibration, so saving one leaves the others untouched.
                    if (a.banisterRadio != null && a.banisterRadio.isChecked()) {
                        calibrationKey = "pai_calibration_banister";
                        methodName = "banister";
                        // Each calibration write is paired with a timestamp reset under the
                        // manager's lock.
                        synchronized (manager) {
                            manager.putDouble(calibrationKey, factor, "pai");
                            manager.resetTrimpTimestamps();
                        }
                        AppLogger.info(
                                "PAISettingsActivity",
                                "Saving Banister calibration: " + factor);
                    } else if (a.itrimpRadio != null && a.itrimpRadio.isChecked()) {
                        calibrationKey = "pai_calibration_itrimp";
                        methodName = "itrimp";
                        synchronized (manager) {
                            manager.putDouble(calibrationKey, factor, "pai");
                            manager.resetTrimpTimestamps();
                        }
                        AppLogger.info("PAISettingsActivity", "Saving iTRIMP calibration: " + factor);
                    } else {
                        calibrationKey = "pai_calibration_lttrimp";
                        methodName = "lttrimp";
                        synchronized (manager) {
                            manager.putDouble(calibrationKey, factor, "pai");
                            manager.resetTrimpTimestamps();
                        }
                        AppLogger.info("PAISettingsActivity", "Saving LT-TRIMP calibration: " + factor);
                    }

                    // Also save selected method
                    a.settingsManager.setPaiMethod(methodName);

                    // Save zone method
                    String zoneMethod = a.getThresholdMethod();
                    // By this point setPaiMethod has stored methodName, which every branch above
                    // assigns. The zone method is then written with the same lock-and-reset
                    // pattern.
                    manager = a.settingsManager;
                    synchronized (manager) {
                        manager.putString("trimp_threshold_method_4", zoneMethod, "pai");
                        manager.resetTrimpTimestamps();
                    }

                    android.widget.Toast.makeText(
                            a, "PAI settings saved", android.widget.Toast.LENGTH_SHORT)
                            .show();
                    // Closing with RESULT_OK happens only after all writes. An exception at any
                    // step skips it, leaves earlier writes in place, logs the error and shows its
                    // message.
                    a.setResult(Activity.RESULT_OK);
                    a.finish();

                } catch (Exception e) {
                    AppLogger.error("PAISettingsActivity", "Error saving settings", e);
                    android.widget.Toast.makeText(
                            a,
                            "Error saving settings: " + e.getMessage(),
                            android.widget.Toast.LENGTH_SHORT)
                            .show();
                }
                break;
        }
    }
}
