/*
 * Holds every value the setup assistant collects, from the data source through the heart-rate
 * profile and sleep window to sharing, with defaults so each page can pre-fill its fields.
 * toBundle and fromBundle convert it to and from a Bundle under fixed string keys, so the draft
 * can travel between screens and saved state; the two methods must use identical keys. formatTime
 * and sleepWindowText build the text shown for the sleep window.
 */
package app.listeners2;

import android.os.Bundle;

import java.util.Locale;

import app.health.ChatTarget;

/**
 * Draft of all values of the setup assistant, prefilled with defaults
 * and passed around as a Bundle.
 */
public final class SetupProfile {

    // Data sources
    public boolean firstRun;
    public boolean quickSetup;
    public int dataSource = 0;
    public String backupUri;
    public String backupName;

    // Profile — everything prefilled with defaults
    public int age = 40;
    public String sex;                 // null until chosen
    public int fitnessLevel = 33;     // self-assessment, 0–100
    public int restingHr = 60;
    public boolean hrmaxKnown;                // false: formula estimate; true: value below
    /**
     * Default formula name; fromBundle falls back to the same name when the key is missing.
     */
    public String hrmaxFormula = "shargal";
    public int hrmaxValue = 180; // only meaningful if hrmaxKnown=true
    public boolean labProfile;                // measured thresholds + lactate instead of estimates
    public int vt1;
    public int vt2;
    public double lactateRest = 1.0;
    public double lactateVt1 = 2.0;
    public double lactateVt2 = 4.0;
    public double lactateMax = 10.0;

    // Recording — defaults are the suggestions of the setup assistant
    public int nightWear = 0;
    /**
     * Sleep window start and end as hour and minute; with these defaults sleepWindowText gives
     * "00:00 – 06:00".
     */
    public int sleepStartHour = 0;
    public int sleepStartMinute = 0;
    public int sleepEndHour = 6;
    public int sleepEndMinute = 0;
    public int trimpMethod = 4;

    // Sharing
    public boolean sharingAlreadyOn;
    public boolean shareEnabled;
    public String shareUserName = "";
    public String shareGroupName = "";
    /**
     * Starts as the wire value of ChatTarget.NOTHING; fromBundle reuses this initial value as its
     * fallback.
     */
    public String shareMode = ChatTarget.NOTHING.wire;

    public int joinedGroups;

    /** Reads the draft from a bundle. */
    public static SetupProfile fromBundle(Bundle bundle) {
        // Keys missing from the bundle read back as Bundle defaults (0, 0.0, false or null), not
        // as the field initializers, except for the keys given an explicit fallback; a bundle
        // without "age", for example, yields age 0 rather than 40.
        SetupProfile profile = new SetupProfile();
        profile.firstRun = bundle.getBoolean("firstRun");
        // The keys "quick", "fitness" and "rhr" differ from the field names; toBundle writes the
        // same keys, so renaming one side alone would drop that value.
        profile.quickSetup = bundle.getBoolean("quick");
        profile.dataSource = bundle.getInt("dataSource");
        profile.backupUri = bundle.getString("backupUri");
        profile.backupName = bundle.getString("backupName");
        profile.age = bundle.getInt("age");
        profile.sex = bundle.getString("sex");
        profile.fitnessLevel = bundle.getInt("fitness");
        profile.restingHr = bundle.getInt("rhr");
        profile.hrmaxKnown = bundle.getBoolean("hrmaxKnown");
        profile.hrmaxFormula = bundle.getString("hrmaxFormula", "shargal");
        profile.hrmaxValue = bundle.getInt("hrmaxValue");
        profile.labProfile = bundle.getBoolean("labProfile");
        profile.vt1 = bundle.getInt("vt1");
        profile.vt2 = bundle.getInt("vt2");
        profile.lactateRest = bundle.getDouble("lactateRest");
        profile.lactateVt1 = bundle.getDouble("lactateVt1");
        profile.lactateVt2 = bundle.getDouble("lactateVt2");
        profile.lactateMax = bundle.getDouble("lactateMax");
        profile.nightWear = bundle.getInt("nightWear");
        profile.sleepStartHour = bundle.getInt("sleepStartHour");
        profile.sleepStartMinute = bundle.getInt("sleepStartMinute");
        profile.sleepEndHour = bundle.getInt("sleepEndHour");
        profile.sleepEndMinute = bundle.getInt("sleepEndMinute");
        profile.trimpMethod = bundle.getInt("trimpMethod");
        profile.sharingAlreadyOn = bundle.getBoolean("sharingAlreadyOn");
        profile.shareEnabled = bundle.getBoolean("shareEnabled");
        profile.shareUserName = bundle.getString("shareUserName", "");
        profile.shareGroupName = bundle.getString("shareGroupName", "");
        // profile.shareMode still holds its initializer at this point, so a missing key keeps the
        // wire value of ChatTarget.NOTHING.
        profile.shareMode = bundle.getString("shareMode", profile.shareMode);
        profile.joinedGroups = bundle.getInt("joinedGroups");
        return profile;
    }

    /** Writes the draft into a bundle. */
    public final Bundle toBundle() {
        // Every field is written, including null strings such as sex or backupUri, so fromBundle
        // restores them as null.
        Bundle bundle = new Bundle();
        bundle.putBoolean("firstRun", firstRun);
        bundle.putBoolean("quick", quickSetup);
        bundle.putInt("dataSource", dataSource);
        bundle.putString("backupUri", backupUri);
        bundle.putString("backupName", backupName);
        bundle.putInt("age", age);
        bundle.putString("sex", sex);
        bundle.putInt("fitness", fitnessLevel);
        bundle.putInt("rhr", restingHr);
        bundle.putBoolean("hrmaxKnown", hrmaxKnown);
        bundle.putString("hrmaxFormula", hrmaxFormula);
        bundle.putInt("hrmaxValue", hrmaxValue);
        bundle.putBoolean("labProfile", labProfile);
        bundle.putInt("vt1", vt1);
        bundle.putInt("vt2", vt2);
        bundle.putDouble("lactateRest", lactateRest);
        bundle.putDouble("lactateVt1", lactateVt1);
        bundle.putDouble("lactateVt2", lactateVt2);
        bundle.putDouble("lactateMax", lactateMax);
        bundle.putInt("nightWear", nightWear);
        bundle.putInt("sleepStartHour", sleepStartHour);
        bundle.putInt("sleepStartMinute", sleepStartMinute);
        bundle.putInt("sleepEndHour", sleepEndHour);
        bundle.putInt("sleepEndMinute", sleepEndMinute);
        bundle.putInt("trimpMethod", trimpMethod);
        bundle.putBoolean("sharingAlreadyOn", sharingAlreadyOn);
        bundle.putBoolean("shareEnabled", shareEnabled);
        bundle.putString("shareUserName", shareUserName);
        bundle.putString("shareGroupName", shareGroupName);
        bundle.putString("shareMode", shareMode);
        bundle.putInt("joinedGroups", joinedGroups);
        return bundle;
    }

    /**
     * Locale.ROOT keeps ASCII digits whatever the device language is, and zero padding turns 7 and
     * 5 into "07:05".
     */
    public static String formatTime(int hour, int minute) {
        return String.format(Locale.ROOT, "%02d:%02d", hour, minute);
    }

    /**
     * Start and end are joined with an en dash; a window that crosses midnight, such as 22:30 to
     * 06:00, is shown exactly as given.
     */
    public final String sleepWindowText() {
        return formatTime(sleepStartHour, sleepStartMinute) + " \u2013 " + formatTime(sleepEndHour, sleepEndMinute);
    }
}
