/*
 * Copies the values loaded by PaiLoader onto the PAI settings activity on the UI thread, then
 * fills the threshold texts and redraws the chart. PaiLoader passes resting HR, maximum HR, the
 * threshold and the resolved VT2 in that order. run() stores them as periodStart, periodEnd,
 * restingHr and maxHr, along with the zone bounds, sex and calibration.
 */
package org.cydarel.paiesque.settings;

public final class PaiUiUpdater implements Runnable {
    public final PAISettingsActivity activity;
    public final int age;
    public final int heightCm;
    public final int thresholdBpm;
    public final int maxHeartRate;
    public final int[] zones;
    public final boolean female;
    public final double paiValue;

    public PaiUiUpdater(PAISettingsActivity activity, int age, int heightCm, int thresholdBpm, int maxHeartRate, int[] zones, boolean female, double paiValue) {
        this.activity = activity;
        this.age = age;
        this.heightCm = heightCm;
        this.thresholdBpm = thresholdBpm;
        this.maxHeartRate = maxHeartRate;
        this.zones = zones;
        this.female = female;
        this.paiValue = paiValue;
    }

    @Override
    public final void run() {
        activity.periodStart = age;
        activity.periodEnd = heightCm;
        activity.restingHr = thresholdBpm;
        activity.maxHr = maxHeartRate;
        activity.indexRange = zones;
        activity.isFemale = female;
        // The activity fields are assigned first, so setCalibration and refreshChart run with this
        // load's values already in place.
        activity.setCalibration(paiValue);
        // The label text names 30% of HRR, but the number is whatever getTrimpThreshold(4)
        // returned in PaiLoader.
        activity.thresholdValueText.setText("Threshold: 30% of HRR = " + thresholdBpm + " bpm");
        activity.thresholdNoteText.setText("Fixed for PAI-like [App-defined]. Even a steep curve like this one gives everyday heart rates a small weight that adds up over many hours. 30% of the heart-rate reserve is the lowest intensity that still raised VO2max (maximal oxygen uptake) in less-fit people; above a VO2max of about 40 ml/kg/min about 45% was needed (Swain & Franklin, 2002, review of training studies). The 44% of the heart-rate reserve in the HUNT study (Nes et al., 2017) is the value given to its lightest questionnaire category, not a threshold.");
        activity.refreshChart();
    }
}
