/*
 * Bundles three jobs into one runnable, chosen by mode, with shared fields whose meaning depends
 * on which constructor filled them. The activity constructor stores resting HR, max HR, fitness,
 * the threshold key and the profile. Mode 0 saves these and posts TrimpSettingsRunnable 0 to the
 * UI thread, and mode 1 writes them into the sliders, radios and blocks. The map constructor
 * always sets mode 2, which builds zone layers from the list and posts a MapLayerUpdateTask to the
 * main looper.
 */
package org.cydarel.paiesque.settings;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.analysis.MapLayerUpdateTask;
import app.analysis.MapOverlay;
import app.core.SettingsStore;
import app.healthconnect.AppUtils;
import org.mapsforge.core.model.LatLong;
import app.util.AppUtil;

import org.cydarel.paiesque.R;

// 0 = stores the HR and threshold settings, 1 = shows them on the screen,
// 2 = builds the zone layers and posts them to the main thread.
public final class TrimpSettingsTask implements Runnable {
	public final int mode;

	/**
	 * target holds an ITrimpSettingsActivity or a MapOverlay, and values holds a threshold String
	 * or a List, depending on the constructor. run casts them back according to mode.
	 */
	public final Object target;
	public final Object values;
	public final int firstValue;
	public final int secondValue;
	public final int thirdValue;
	public final Comparable extra;

	/**
	 * Mode is fixed at 2 here. In run, the three ints become hrMax and two weights, and extra
	 * becomes the LatLong.
	 */
	public TrimpSettingsTask(MapOverlay overlay, List list, int firstValue, int secondValue, int thirdValue, LatLong latLng) {
		super();
		this.mode = 2;
		this.target = overlay;
		this.values = list;
		this.firstValue = firstValue;
		this.secondValue = secondValue;
		this.thirdValue = thirdValue;
		this.extra = latLng;
	}

	public TrimpSettingsTask(ITrimpSettingsActivity activity, int hrRest, int hrMax, int fitness, String threshold, String key, int mode) {
		super();
		this.mode = mode;
		this.target = activity;
		this.firstValue = hrRest;
		this.secondValue = hrMax;
		this.thirdValue = fitness;
		this.values = threshold;
		this.extra = key;
	}

	@Override
	public void run() {
		switch (mode) {
			case 0 : {
ITrimpSettingsActivity activity = (ITrimpSettingsActivity) target;
int hrRest = firstValue;
int hrMax = secondValue;
int fitness = thirdValue;
String threshold = (String) values;
String profile = (String) extra;

// Values are clamped before saving: 35–85 bpm for resting HR, 120–210 for max HR and 0–100 for
// fitness. For example, a resting 30 is stored as 35 and a max of 220 as 210.
activity.settings.setRestingHeartRate(
        Math.max(35, Math.min(85, hrRest))
);
activity.settings.setHrMaxManualValue(
        Math.max(
                120,
                Math.min(210, hrMax)
        )
);
activity.settings.setFitness(
        Math.max(0, Math.min(100, fitness))
);
// Both modes are set to manual whatever they were before, alongside the numbers saved above.
activity.settings.setGlobalRhrMode("manual");
activity.settings.setHrMaxMode("manual");
SettingsStore store = activity.settings;
// Under the store's lock, the key is written and the TRIMP timestamps reset only when the key
// changed. threshold must not be null for equals.
synchronized (store) {
	if (!threshold.equals(store.getTrimpThresholdMethod2())) {
		store.putStringSetting("trimp_threshold_method_2", threshold, "itrimp");
		store.resetTrimpTimestamps();
	}
}
activity.settings.setLactateModel(profile);

activity.runOnUiThread(
		new TrimpSettingsRunnable(activity, 0)
);
				break;
			}
			case 1 : {
ITrimpSettingsActivity activity = (ITrimpSettingsActivity) target;
int hrRest = firstValue;
int hrMax = secondValue;
int fitness = thirdValue;
String threshold = (String) values;
String profile = (String) extra;

// The test slider's range is set from rest to max, and mid below falls inside it.
activity.testHrSlider.setValueFrom(hrRest);
activity.testHrSlider.setValueTo(hrMax);

activity.hrRestSlider.setValue(hrRest);
activity.hrRestValue.setText(hrRest + " bpm");
activity.hrMaxSlider.setValue(hrMax);
activity.hrMaxValue.setText(hrMax + " bpm");
activity.fitnessSlider.setValue(fitness);
// This reads the HR max slider after it was set above, so the text uses the new max.
activity.fitnessValue.setText(
        AppUtil.formatLactateThreshold(
                fitness, (int) activity.hrMaxSlider.getValue()
        )
);

// threshold must not be null for this String switch. Unknown keys check the 50% HR max radio, the
// same as "50_hrmax".
switch (threshold) {
	case "30_hrr" -> activity.hrr30Radio
			.setChecked(true);
	case "45_hrr" -> activity.hrr45Radio
			.setChecked(true);
	case "50_hrr" -> activity.hrr50Radio
			.setChecked(true);
	case "50_hrmax" -> activity.hrMax50Radio
			.setChecked(true);
	case "hrrest" -> activity.hrRestRadio
			.setChecked(true);
	default -> activity.hrMax50Radio
			.setChecked(true);
}

activity.updateThresholdTexts();

activity.profileStore.setLactateModel(profile);

// Rebuild zones
int mid = (hrRest + hrMax) / 2;
activity.testHrSlider.setValue(mid);
activity.updateTestLoad(mid);
activity.rebuildChart();

// With the manual profile on, the three blocks are hidden and the note is shown; otherwise the
// reverse. Each view is null-checked because findViewById returns null when the layout lacks that
// id.
boolean lock =
        activity.settings.isManualProfileEnabled();
int vis = lock ? View.GONE : View.VISIBLE;

View hrRestBlock =
		activity.findViewById(R.id.hr_rest_block);
View hrMaxBlock =
		activity.findViewById(R.id.hr_max_block);
View fitnessBlock =
		activity.findViewById(R.id.fitness_block);

if (hrRestBlock != null)
	hrRestBlock.setVisibility(vis);
if (hrMaxBlock != null)
	hrMaxBlock.setVisibility(vis);
if (fitnessBlock != null)
	fitnessBlock.setVisibility(vis);

if (activity.manualProfileNote != null) {
	activity.manualProfileNote.setVisibility(
			lock ? View.VISIBLE : View.GONE
	);
}
				break;
			}
			default : {
MapOverlay overlay = (MapOverlay) target;
List values2 = (List) values;
int hrMax = firstValue;
int weightA = secondValue;
int weightB = thirdValue;
LatLong gpsPoints = (LatLong) extra;

// The zone segments and layers are built on the calling thread; only the layer update is posted to
// the main looper.
ArrayList layers = MapOverlay.createLayers(AppUtils.buildZoneSegments(values2, hrMax, weightA, weightB));
new Handler(Looper.getMainLooper())
        .post(new MapLayerUpdateTask(overlay, true, layers, gpsPoints));
				break;
			}
		}
	}
}
