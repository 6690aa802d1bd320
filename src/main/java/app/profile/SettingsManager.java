/*
 * One class plays many unrelated roles, each chosen by the constructor that sets kind and
 * delegate. Each method casts delegate to the type its role needs, so calling it on an instance
 * built for another role fails with ClassCastException, except in the settings getters, which
 * catch exceptions and return their defaults. As a settings store, delegate is a DatabaseManager:
 * values are saved as strings with a type tag and a category, and getters parse them, fall back to
 * defaults and often clamp them. Setters that change training or sleep inputs clear TRIMP or
 * RHR/HRV timestamps in the repository the manager supplies. Some methods instead expect delegate
 * to be another SettingsManager and lock on it while calling its accessors. As a CopyBuilder its
 * setters only check arguments, and as a DescriptorVisitor it turns function and property
 * descriptors into reflection objects bound to the delegate container.
 */
package app.profile;

import accessibility.NodeInfo;
import accessibility.NodeProviderWrapper;
import accessibility.ViewCommand;

import android.animation.Animator;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.P_2;
import androidx.fragment.app.r_2;

import annotations.Annotations;

import binaryclass.PackageFragment;

import builtins.ClassMapper;

import cancellation.CancelListener;

import behavior.SwipeDismissState;

import app.share.ChartSettings;
import app.data.HealthRepository;

import app.database.DatabaseManager;

import descriptorimpl.ClassDescriptorImpl;
import descriptorimpl.ConstructorDescriptorImpl;
import descriptorimpl.GetterDescriptorImpl;
import descriptorimpl.ModuleDescriptorImpl;
import descriptorimpl.PackageFragmentDescriptorImpl;
import descriptorimpl.PropertyDescriptorImpl;
import descriptorimpl.ReceiverParameterDescriptor;
import descriptorimpl.SetterDescriptorImpl;
import descriptorimpl.TypeAliasDescriptorImpl;
import descriptorimpl.TypeParameterDescriptorImpl;
import descriptorimpl.ValueParameterDescriptor;
import descriptorimpl.VariableDescriptorImpl;

import descriptors.ClassDescriptor;
import descriptors.ClassifierDescriptor;
import descriptors.CopyBuilder;
import descriptors.DescriptorVisitor;
import descriptors.FunctionDescriptor;
import descriptors.Modality;
import descriptors.SourceElement;
import descriptors.Visibility;

import app.device.db.DatabaseInitializer;

import graph.Neighbors;

import app.log.AppLogger;

import names.Key;

import nodes.NodeInfoSource;

import reflection.DeclarationContainer;
import reflection.FunctionImpl;
import reflection.MutableProperty0;
import reflection.MutableProperty1;
import reflection.MutableProperty2;
import reflection.Property0;
import reflection.Property1;
import reflection.Property2;
import reflection.ReflectionError;

import runtime.Checks;

import sleep.SleepSettings;

import storage.StorageUtils;

import app.tasks.BackupImporter;

import text.TextViewHelper;

import types.ResolvedType;

import util.PathUtils;

import viewcompat.LayoutDirections;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages user settings and configuration parameters
 * Provides centralized access to user preferences for health calculations
 */
public class SettingsManager implements CopyBuilder, ViewCommand, DescriptorVisitor, NodeInfoSource, Neighbors, CancelListener, SourceElement {
    
    // Selects the role of this instance; the type held in delegate depends on it
    public final int kind;
    /**
     * Not final and typed Object. The (int, boolean) constructor leaves it null; the settings
     * getters catch the resulting exception and answer with their defaults.
     */
    public Object delegate;

    /**
     * Takes kind and delegate as given. newCopyBuilder passes kind 0 with a DescriptorCopy, which
     * build later returns unchanged.
     */
    public SettingsManager(int i, Object delegate) {
        this.kind = i;
        this.delegate = delegate;
    }

    /**
     * The flag is not read, and delegate stays null.
     */
    public SettingsManager(int i, boolean flag) {
        this.kind = i;
    }

    /**
     * Kind 3: the container is null-checked and becomes the owner of every FunctionImpl and
     * property object that visitFunction and visitProperty create.
     */
    public SettingsManager(DeclarationContainer container) {
        this.kind = 3;
        Checks.checkParameter(container, "container");
        this.delegate = container;
    }

    /**
     * Kind 26: toString reads this fragment's parts to list their keys.
     */
    public SettingsManager(PackageFragment packageFragment) {
        this.kind = 26;
        Checks.checkParameter(packageFragment, "packageFragment");
        this.delegate = packageFragment;
    }

    /**
     * Keeps the group's overlay, not the group itself; a null group throws NullPointerException
     * here.
     */
    public SettingsManager(ViewGroup viewGroup) {
        this.kind = 12;
        this.delegate = viewGroup.getOverlay();
    }

    /**
     * Kind 15: wraps the view in a TextViewHelper.
     */
    public SettingsManager(TextView textView) {
        this.kind = 15;
        this.delegate = new TextViewHelper(textView);
    }

    /**
     * Kind 14: wraps the field in a BackupImporter.
     */
    public SettingsManager(EditText editText) {
        this.kind = 14;
        this.delegate = new BackupImporter(editText);
    }

    /**
     * Kind 8: the importer gets the window's insets controller plus an initializer built from the
     * view, and its window field is then assigned directly.
     */
    public SettingsManager(Window window, View view) {
        this.kind = 8;
        DatabaseInitializer databaseInitializer = new DatabaseInitializer(view);
        BackupImporter backupImporter = new BackupImporter(window.getInsetsController(), databaseInitializer);
        backupImporter.window = window;
        this.delegate = backupImporter;
    }

    /**
     * Kind 9 hands this partly built instance to a NodeProviderWrapper, and kind 19 gets an
     * insertion-ordered LinkedHashMap. Every other kind, including 0, gets a HashSet.
     */
    public SettingsManager(int i) {
        this.kind = i;
        switch (i) {
            case 9:
                this.delegate = new NodeProviderWrapper(this);
                return;
            case 19:
                this.delegate = new LinkedHashMap();
                return;
            default:
                this.delegate = new HashSet();
                return;
        }
    }

    /**
     * Starts from global_age (default 40) and the stored gender, rounds the formula and clamps the
     * result to 120..210. For example, age 40 female gives 209.273 - 32.16 = 177.113, rounded to
     * 177, and male gives 208.609 - 28.64 = 179.969, rounded to 180. The nested locks on this are
     * reentrant.
     */
    public int getHrMax() {
        synchronized (this) {
            int age;
            synchronized (this) {
                age = getInt("global_age", 40);
            }
            long calculated;
            // Only the exact lowercase value female picks the first formula. The default male, and
            // any other or differently cased value, pick the second.
            if ("female".equals(getGlobalGender())) {
                calculated = Math.round(209.273 - age * 0.804);
            } else {
                calculated = Math.round(208.609 - age * 0.716);
            }
            // A stored manual value takes precedence over the calculated one
            int calculatedHrMax = Math.max(120, Math.min(210, (int) calculated));
            // The stored manual value is clamped as well, so a stored 230 yields 210 and a stored
            // 100 yields 120. When no value is stored or it fails to parse, the clamped calculated
            // value is used as the default.
            return Math.max(120, Math.min(210, getInt("global_hrmax_manual_value", calculatedHrMax)));
        }
    }

    public double getChengBeta() {
        synchronized (this) {
            // getDouble takes the default first and the key second. A stored value outside
            // 0.04..0.11 is clamped; with none stored, the fitness-band default applies, for
            // example 0.06 for the default fitness 33.
            return Math.max(0.04, Math.min(0.11, getDouble(getDefaultChengBeta(), "cheng_beta")));
        }
    }

    /**
     * Scales linearly with fitness. The default 33 gives 1.5 + 1.7 * 0.33 = 2.061 and fitness 100
     * gives 3.2; values below 0 clamp to 1.5, and values above about 147 clamp to 4.0.
     */
    public double getDefaultItrimpB() {
        synchronized (this) {
            int fitness = getGlobalFitness();
            double value = 1.5 + 1.7 * (fitness / 100.0);
            return Math.max(1.5, Math.min(4.0, value));
        }
    }

    public double getBanisterB() {
        synchronized (this) {
            // A stored banister_b is clamped to 1.5..2.5. With none stored, the gender default
            // (1.67 or 1.92) applies.
            return Math.max(1.5, Math.min(2.5, getDouble(getDefaultBanisterB(), "banister_b")));
        }
    }

    public double getItrimpB() {
        synchronized (this) {
            // Uses the same 1.5..4.0 range as the fitness default, so a stored 5 becomes 4.0.
            return Math.max(1.5, Math.min(4.0, getDouble(getDefaultItrimpB(), "itrimp_b")));
        }
    }

    /**
     * Save string setting to database
     * @param key Setting key
     * @param value Setting value
     * @param category Setting category
     */
    public synchronized void putString(String key, String value, String category) {
        ((DatabaseManager) delegate).saveSetting(key, value, "string", category);
    }

    /**
     * Only a null lookup falls back to def. A stored empty string is returned as it is, unlike
     * getInt and getDouble, which treat blank values as missing. Any exception, including a failed
     * cast of delegate, is logged and answered with def.
     */
    public String getString(String key, String def) {
        try {
            String result = ((DatabaseManager) delegate).getSetting(key);
            return result != null ? result : def;
        } catch (Exception e) {
            AppLogger.logError("SettingsManager", "Error reading string setting: " + key, e);
            return def;
        }
    }

    /**
     * The default 33 feeds getDefaultItrimpB, getDefaultChengBeta and getHrLt, which all read
     * fitness through this method.
     */
    public synchronized int getGlobalFitness() {
        return getInt("global_fitness", 33);
    }

    /**
     * The four threshold methods read separate keys but share the default 50_hrmax. The value is
     * returned without validation.
     */
    public synchronized String getTrimpThresholdMethod1() {
        return getString("trimp_threshold_method_1", "50_hrmax");
    }

    public synchronized String getTrimpThresholdMethod2() {
        return getString("trimp_threshold_method_2", "50_hrmax");
    }

    public synchronized String getTrimpThresholdMethod3() {
        return getString("trimp_threshold_method_3", "50_hrmax");
    }

    public synchronized String getTrimpThresholdMethod4() {
        return getString("trimp_threshold_method_4", "50_hrmax");
    }

    /**
     * Window lengths are returned as stored, with no range check, so zero or negative values pass
     * through. Defaults are 7 and 28 here, and 7 and 30 for RHR/HRV.
     */
    public synchronized int getAcwrAcuteWindow() {
        return getInt("acwr_acute_window", 7);
    }

    public synchronized int getAcwrChronicWindow() {
        return getInt("acwr_chronic_window", 28);
    }

    public synchronized int getRhrHrvAcuteWindow() {
        return getInt("rhr_hrv_acute_window", 7);
    }

    public synchronized int getRhrHrvChronicWindow() {
        return getInt("rhr_hrv_chronic_window", 30);
    }

    /**
     * Defaults to false until markFirstRunComplete writes true.
     */
    public synchronized boolean isFirstRunComplete() {
        return getBoolean("first_run_complete", false);
    }

    public synchronized void markFirstRunComplete() {
        // Stored under the general category, as putBoolean does for every flag.
        putBoolean("first_run_complete", true);
        AppLogger.info("SettingsManager", "First-run marked as complete");
    }

    public void dispatchToFragments() {
        ((r_2) delegate).g.I();
    }

    /**
     * Handles no accessibility action; every request reports false.
     */
    public boolean performAction(int i, int i2, Bundle bundle) {
        return false;
    }

    /**
     * No node info is supplied for any id.
     */
    public NodeInfo createNodeInfo(int i) {
        return null;
    }

    /**
     * No focused node is reported for any argument.
     */
    public NodeInfo findFocusedNode(int i) {
        return null;
    }

    /**
     * Get integer setting from database
     * @param key Setting key
     * @param def Default value if setting not found
     * @return Setting value as int
     */
    public int getInt(String key, int def) {
        // A null, empty or whitespace-only value yields def; otherwise the trimmed text is parsed,
        // so " 42 " gives 42 while "4.5" logs a warning and yields def. Failures outside parsing,
        // such as delegate not being a DatabaseManager, are logged and also yield def.
        try {
            String value = ((DatabaseManager) delegate).getSetting(key);
            if (value != null && !value.trim().isEmpty()) {
                try {
                    return Integer.parseInt(value.trim());
                } catch (NumberFormatException e) {
                    AppLogger.warn("SettingsManager", "Invalid integer format for setting " + key + ": " + value.trim());
                    return def;
                }
            }
        } catch (Exception e) {
            AppLogger.logError("SettingsManager", "Error reading int setting: " + key, e);
        }
        return def;
    }

    /**
     * Save integer setting to database
     * @param value Value to save
     * @param key Setting key
     * @param category Setting category
     */
    public void putInt(int value, String key, String category) {
        // Unlike putString, the value comes before the key. It is stored as its decimal text with
        // the type tag int.
        String strValue = String.valueOf(value);
        ((DatabaseManager) delegate).saveSetting(key, strValue, "int", category);
    }

    /**
     * All six layer flags default to false, and their setters write through putBoolean.
     * getChartSettings and saveChartSettings reach them through a delegate SettingsManager.
     */
    public synchronized boolean isLayerAcwrPolEnabled() {
        return getBoolean("layer_acwr_pol", false);
    }

    public synchronized void setLayerAcwrPolEnabled(boolean enabled) {
        putBoolean("layer_acwr_pol", enabled);
    }

    public synchronized boolean isLayer7DayEnabled() {
        return getBoolean("layer_7day", false);
    }

    public synchronized void setLayer7DayEnabled(boolean enabled) {
        putBoolean("layer_7day", enabled);
    }

    public synchronized boolean isLayerRhrDailyEnabled() {
        return getBoolean("layer_rhr_daily", false);
    }

    public synchronized void setLayerRhrDailyEnabled(boolean enabled) {
        putBoolean("layer_rhr_daily", enabled);
    }

    public synchronized boolean isLayerRhrTrendsEnabled() {
        return getBoolean("layer_rhr_trends", false);
    }

    public synchronized void setLayerRhrTrendsEnabled(boolean enabled) {
        putBoolean("layer_rhr_trends", enabled);
    }

    public synchronized boolean isLayerHrvDailyEnabled() {
        return getBoolean("layer_hrv_daily", false);
    }

    public synchronized void setLayerHrvDailyEnabled(boolean enabled) {
        putBoolean("layer_hrv_daily", enabled);
    }

    public synchronized boolean isLayerHrvTrendsEnabled() {
        return getBoolean("layer_hrv_trends", false);
    }

    public synchronized void setLayerHrvTrendsEnabled(boolean enabled) {
        putBoolean("layer_hrv_trends", enabled);
    }

    public synchronized String getPaiMethod() {
        // Null means that nothing is stored or that the read failed; both cases are answered with
        // banister.
        String value = getString("pai_method", null);
        if (value == null) {
            AppLogger.info("SettingsManager", "No saved PAI method, defaulting to Banister");
            return "banister";
        }
        // Only the three exact method names are accepted. An invalid stored value is reported and
        // replaced by banister in the result, but it stays in the database.
        if ("banister".equals(value) || "itrimp".equals(value) || "lttrimp".equals(value)) {
            return value;
        }
        AppLogger.warn("SettingsManager", "Invalid saved PAI method: " + value + ", defaulting to Banister");
        return "banister";
    }

    public synchronized void setPaiMethod(String method) {
        // A null or unknown method is saved as banister, since equals on a constant string returns
        // false for null.
        if (!"banister".equals(method) && !"itrimp".equals(method) && !"lttrimp".equals(method)) {
            AppLogger.warn("SettingsManager", "Invalid PAI method: " + method + ", using Banister");
            method = "banister";
        }
        putString("pai_method", method, "pai");
        // Clears TRIMP timestamps on every call, even when the method is unchanged.
        resetTrimpTimestamps();
        AppLogger.info("SettingsManager", "PAI method set to: " + method);
    }

    public double getPaiCalibrationBanister() {
        synchronized (this) {
            // The three calibration factors share the 0.2..5.0 clamp and differ only in key and
            // default (1.0, 0.48, 3.2). A stored 7 becomes 5.0, and a stored 0 becomes 0.2.
            return Math.max(0.2, Math.min(5.0, getDouble(1.0, "pai_calibration_banister")));
        }
    }

    public double getPaiCalibrationItrimp() {
        synchronized (this) {
            return Math.max(0.2, Math.min(5.0, getDouble(0.48, "pai_calibration_itrimp")));
        }
    }

    public double getPaiCalibrationLttrimp() {
        synchronized (this) {
            return Math.max(0.2, Math.min(5.0, getDouble(3.2, "pai_calibration_lttrimp")));
        }
    }

    /**
     * The default threshold is a fitness-band share of getHrMax: fitness 33 picks 0.78, and with a
     * maximum of 180 that gives 140.4, rounded to 140.0. A stored hr_lt replaces the default
     * before rounding and is not clamped, so 152.6 yields 153.0.
     */
    public double getHrLt() {
        synchronized (this) {
            int difficulty = getGlobalFitness();
            int hrmax = getHrMax();
            double percentage;
            // Bands are half-open: 25 already falls in the 0.78 band and 75 in the 0.91 band.
            if (difficulty < 25) {
                percentage = 0.70;
            } else if (difficulty < 50) {
                percentage = 0.78;
            } else if (difficulty < 75) {
                percentage = 0.85;
            } else {
                percentage = 0.91;
            }
            long lt = Math.round(getDouble(hrmax * percentage, "hr_lt"));
            return (double) lt;
        }
    }

    public String getRecoveryDataSource() {
        synchronized (this) {
            // Defaults to always_all, the same value setRecoveryDataSource falls back to.
            return getString("recovery_data_source", "always_all");
        }
    }

    public void setRecoveryDataSource(String source) {
        // delegate must be another SettingsManager. Locking on it takes the same monitor its
        // synchronized accessors use, so the save and the timestamp reset run under one lock.
        SettingsManager settingsManager = (SettingsManager) delegate;
        synchronized (settingsManager) {
            // Only same_as_training and always_all are accepted; anything else, null included, is
            // saved as always_all.
            if (!"same_as_training".equals(source)) {
                if (!"always_all".equals(source)) {
                    AppLogger.warn("SettingsManager", "Invalid recovery data source: " + source + ", using default");
                    source = "always_all";
                }
            }
            settingsManager.putString("recovery_data_source", source, "sleep");
            // RHR/HRV timestamps are cleared on each call, whether or not the value changed.
            settingsManager.resetRhrHrvTimestamps();
            AppLogger.info("SettingsManager", "Recovery data source set to: " + source);
        }
    }

    public synchronized String getHealthConnectLastSync() {
        // The default is the text 0, and any stored value is returned unparsed.
        return getString("health_connect_last_sync", "0");
    }

    public void putBoolean(String key, boolean value) {
        // Always saved under the general category with the tag boolean, whatever the key.
        String strValue = String.valueOf(value);
        ((DatabaseManager) delegate).saveSetting(key, strValue, "boolean", "general");
    }

    public boolean getBoolean(String key, boolean def) {
        try {
            String value = ((DatabaseManager) delegate).getSetting(key);
            // Boolean.parseBoolean gives true only for true in any letter case, so yes or 1 read
            // as false. def applies only when nothing is stored or the read fails.
            return value != null ? Boolean.parseBoolean(value) : def;
        } catch (Exception e) {
            AppLogger.logError("SettingsManager", "Error reading boolean setting: " + key, e);
            return def;
        }
    }

    /**
     * Get double setting with default fallback
     * @param key Setting key
     * @param def Default value if setting not found
     * @return Setting value as double
     */
    public double getDouble(double def, String key) {
        // Same blank and error handling as getInt, but the default comes before the key. For
        // example, " 2.5 " gives 2.5, and "abc" logs a warning and gives def.
        try {
            String value = ((DatabaseManager) delegate).getSetting(key);
            if (value != null && !value.trim().isEmpty()) {
                try {
                    return Double.parseDouble(value.trim());
                } catch (NumberFormatException e) {
                    AppLogger.warn("SettingsManager", "Invalid double format for setting " + key + ": " + value.trim());
                    return def;
                }
            }
        } catch (Exception e) {
            AppLogger.logError("SettingsManager", "Error reading double setting: " + key, e);
        }
        return def;
    }

    /**
     * Save double setting to database
     * @param key Setting key
     * @param value Setting value
     * @param category Setting category
     */
    public void putDouble(String key, double value, String category) {
        // The text is String.valueOf of the double, so 2.0 is saved as 2.0, under the tag float.
        String strValue = String.valueOf(value);
        ((DatabaseManager) delegate).saveSetting(key, strValue, "float", category);
    }

    public ChartSettings getChartSettings() {
        // delegate must be another SettingsManager. The first four values are each read in their
        // own lock on it and the rest through its accessors, so the settings are not read under a
        // single lock.
        SettingsManager settings = (SettingsManager) delegate;
        int TrimpMethodState;
        synchronized (settings) {
            // Defaults are method 2, range end 0, duration 30 and layer_trimp true.
            // layer_intensity is read directly, with default false.
            TrimpMethodState = settings.getInt("chart_trimp_method", 2);
        }
        int DateRangeEndState;
        synchronized (settings) {
            DateRangeEndState = settings.getInt("chart_date_range_end", 0);
        }
        int DurationState;
        synchronized (settings) {
            DurationState = settings.getInt("chart_duration", 30);
        }
        boolean TrimpEnabledState;
        synchronized (settings) {
            TrimpEnabledState = settings.getBoolean("layer_trimp", true);
        }
        // Arguments are positional and most share the boolean type, so reordering them here would
        // still compile.
        return new ChartSettings(TrimpMethodState,
                DateRangeEndState,
                DurationState,
                TrimpEnabledState,
                settings.isLayerAcwrPolEnabled(),
                settings.getBoolean("layer_intensity", false),
                settings.isLayer7DayEnabled(),
                settings.isLayerRhrDailyEnabled(),
                settings.isLayerRhrTrendsEnabled(),
                settings.isLayerHrvDailyEnabled(),
                settings.isLayerHrvTrendsEnabled(),
                settings.isShowPaiTimeLine());
    }

    public void saveSleepSettings(SleepSettings settings) {
        // The four time parts and the RHR/HRV reset run inside one lock on the delegate
        // SettingsManager. The log line runs outside that lock and prints minutes unpadded, for
        // example 22:5 - 6:0.
        SettingsManager target = (SettingsManager) delegate;
        synchronized (target) {
            target.putInt(settings.startHour, "sleep_start_time_hour", "sleep");
            target.putInt(settings.startMinute, "sleep_start_time_minute", "sleep");
            target.putInt(settings.endHour, "sleep_end_time_hour", "sleep");
            target.putInt(settings.endMinute, "sleep_end_time_minute", "sleep");
            target.resetRhrHrvTimestamps();
        }
        AppLogger.info("SettingsRepository", "Saved sleep settings: " + settings.startHour + ":" + settings.startMinute + " - " + settings.endHour + ":" + settings.endMinute);
    }

    /**
     * Writes the same keys getChartSettings reads. Unlike the sleep and PAI setters, it clears no
     * timestamps.
     */
    public void saveChartSettings(ChartSettings chartSettings) {
        SettingsManager settings = (SettingsManager) delegate;
        synchronized (settings) {
            settings.putInt(chartSettings.trimpMethod, "chart_trimp_method", "general");
        }
        synchronized (settings) {
            settings.putInt(chartSettings.dateRangeEnd, "chart_date_range_end", "general");
        }
        synchronized (settings) {
            // Durations below 1 are stored as 1, so 0 and -5 both save 1; the other fields are
            // stored as given.
            settings.putInt(chartSettings.duration < 1 ? 1 : chartSettings.duration, "chart_duration", "general");
        }
        synchronized (settings) {
            settings.putBoolean("layer_trimp", chartSettings.layerTrimp);
        }
        ((SettingsManager) delegate).setLayerAcwrPolEnabled(chartSettings.layerAcwrPol);
        synchronized (settings) {
            settings.putBoolean("layer_intensity", chartSettings.layerIntensity);
        }
        ((SettingsManager) delegate).setLayer7DayEnabled(chartSettings.layer7Day);
        ((SettingsManager) delegate).setLayerRhrDailyEnabled(chartSettings.layerRhrDaily);
        ((SettingsManager) delegate).setLayerRhrTrendsEnabled(chartSettings.layerRhrTrends);
        ((SettingsManager) delegate).setLayerHrvDailyEnabled(chartSettings.layerHrvDaily);
        ((SettingsManager) delegate).setLayerHrvTrendsEnabled(chartSettings.layerHrvTrends);
        ((SettingsManager) delegate).setShowPaiTimeLine(chartSettings.showPaiTimeLine);
    }

    public void resetRhrHrvTimestamps() {
        // Both reset methods cast delegate to DatabaseManager and ask it for the repository. When
        // that is null, they log an error and return without clearing anything.
        HealthRepository repository = ((DatabaseManager) delegate).getTimestampRepository();
        if (repository == null) {
            AppLogger.error("SettingsManager", "Cannot reset RHR/HRV timestamps - repository not available");
            return;
        }
        repository.resetTimestampsForType("rhr");
        repository.resetTimestampsForType("hrv");
        AppLogger.info("SettingsManager", "Reset all RHR/HRV timestamps due to sleep settings change");
    }

    public void resetTrimpTimestamps() {
        // Clears only the trimp type, leaving rhr and hrv timestamps in place.
        HealthRepository repository = ((DatabaseManager) delegate).getTimestampRepository();
        if (repository == null) {
            AppLogger.error("SettingsManager", "Cannot reset TRIMP timestamps - repository not available");
            return;
        }
        repository.resetTimestampsForType("trimp");
        AppLogger.info("SettingsManager", "Reset all TRIMP timestamps due to settings change");
    }

    /**
     * The builder setters record nothing: some null-check their argument, and each returns this
     * for chaining. build therefore hands back the wrapped DescriptorCopy unchanged, whatever was
     * set.
     */
    @Override
    public CopyBuilder setName(Key className) {
        Checks.checkParameter(className, "name");
        return this;
    }

    @Override
    public CopyBuilder setModality(Modality modality) {
        return this;
    }

    @Override
    public CopyBuilder setOwner(ClassDescriptor ownerClass) {
        Checks.checkParameter(ownerClass, "owner");
        return this;
    }

    @Override
    public CopyBuilder setPreserveSource() {
        return this;
    }

    @Override
    public CopyBuilder setSignatureChanged() {
        return this;
    }

    @Override
    public String toString() {
        // Kind 26 prints the fragment followed by the key set of the map StorageUtils returns for
        // its parts and first property; every other kind uses Object.toString.
        switch (this.kind) {
            case 26:
                PackageFragment packageFragment = (PackageFragment) this.delegate;
                return packageFragment + ": " + ((Map) StorageUtils.getValue(packageFragment.parts, PackageFragment.properties[0])).keySet();
            default:
                return super.toString();
        }
    }

    @Override
    public CopyBuilder setAdditionalAnnotations(Annotations annotations) {
        Checks.checkParameter(annotations, "additionalAnnotations");
        return this;
    }

    @Override
    public CopyBuilder setVisibility(Visibility visibility) {
        Checks.checkParameter(visibility, "visibility");
        return this;
    }

    @Override
    public CopyBuilder setDropOriginal() {
        return this;
    }

    @Override
    public FunctionDescriptor build() {
        // delegate must be a DescriptorCopy, as newCopyBuilder supplies; builders made by other
        // constructors fail this cast.
        return (DescriptorCopy) this.delegate;
    }

    @Override
    public boolean perform(View view) {
        // delegate must be a SwipeDismissState. When it declines the view, nothing changes and
        // false is returned.
        SwipeDismissState swipeDismissBehavior = (SwipeDismissState) this.delegate;
        boolean canDismiss = swipeDismissBehavior.canSwipeDismissView(view);
        if (canDismiss) {
            // Layout direction 1 is right-to-left, matching View.LAYOUT_DIRECTION_RTL.
            boolean isRtl = LayoutDirections.getLayoutDirection(view) == 1;
            int SwipeDirection = swipeDismissBehavior.d;
            // The view moves one width left when the value read into SwipeDirection is 0 in a
            // right-to-left layout or 1 in a left-to-right layout, and one width right otherwise.
            // For example, width 300, value 0 and left-to-right move it by +300. Alpha 0 then
            // hides it.
            view.offsetLeftAndRight((SwipeDirection == 0 && isRtl) || (SwipeDirection == 1 && !isRtl) ? -view.getWidth() : view.getWidth());
            view.setAlpha(0.0f);
            return true;
        }
        return false;
    }

    @Override
    public CopyBuilder setReturnType(ResolvedType type) {
        Checks.checkParameter(type, "type");
        return this;
    }

    @Override
    public Object visitConstructor(ConstructorDescriptorImpl descriptor, Object data) {
        // Constructors, getters and setters all become FunctionImpl objects through visitFunction.
        return visitFunction(descriptor, data);
    }

    @Override
    public Object visitPackageFragment(PackageFragmentDescriptorImpl descriptor, Object data) {
        // Package fragments, modules, variables, value and receiver parameters, type aliases, type
        // parameters and classes all produce null.
        return null;
    }

    @Override
    public Object visitModule(ModuleDescriptorImpl descriptor, Object data) {
        return null;
    }

    @Override
    public Object visitVariable(VariableDescriptorImpl descriptor, Object data) {
        return null;
    }

    @Override
    public Object visitValueParameter(ValueParameterDescriptor descriptor, Object data) {
        return null;
    }

    @Override
    public Object visitReceiverParameter(ReceiverParameterDescriptor descriptor, Object data) {
        return null;
    }

    @Override
    public CopyBuilder setSynthesized() {
        return this;
    }

    @Override
    public Iterable getNeighbors(Object obj) {
        // obj must be a ClassDescriptor and delegate a ClassMapper; the mapper is null-checked
        // after the cast.
        ClassifierDescriptor classifier = (ClassDescriptor) obj;
        ClassMapper mapper = (ClassMapper) this.delegate;
        Checks.checkParameter(mapper, "this$0");
        Iterable iterable = classifier.getTypeConstructor().getSupertypes();
        Checks.checkExpression(iterable, "getSupertypes(...)");
        ArrayList arrayList = new ArrayList();
        for (ResolvedType supertype : (Iterable<ResolvedType>) iterable) {
            // Each supertype's declared classifier is replaced by its original. Supertypes with no
            // declaration, or whose original is not a ClassDescriptor, are skipped.
            ClassifierDescriptor declared = supertype.getConstructor().getDeclarationDescriptor();
            ClassifierDescriptor original = declared != null ? declared.getOriginal() : null;
            ClassDescriptor superClass = original instanceof ClassDescriptor ? (ClassDescriptor) original : null;
            ClassDescriptor mapped = superClass != null ? mapper.mapClass(superClass) : null;
            // When the mapper has no mapping, the unmapped superclass is kept, so every class
            // supertype contributes one entry, in supertype order.
            if (mapped == null && superClass != null) {
                mapped = superClass;
            }
            if (mapped != null) {
                arrayList.add(mapped);
            }
        }
        return arrayList;
    }

    @Override
    public CopyBuilder setParameters(List list) {
        return this;
    }

    @Override
    public Object visitFunction(FunctionDescriptor descriptor, Object data) {
        // delegate must be a DeclarationContainer, as set by the container constructor.
        return new FunctionImpl((DeclarationContainer) delegate, descriptor);
    }

    @Override
    public CopyBuilder setHiddenEverywhere() {
        return this;
    }

    @Override
    public CopyBuilder setTypeSubstitutionOnly() {
        return this;
    }

    @Override
    public CopyBuilder setReceiverParameter(ReceiverParameterDescriptor descriptor) {
        return this;
    }

    @Override
    public Object visitProperty(PropertyDescriptorImpl descriptor, Object data) {
        Checks.checkParameter(descriptor, "descriptor");
        // Counts the dispatch and extension receivers present, so the count is 0, 1 or 2. For
        // example, a var with only a dispatch receiver yields MutableProperty1, and a val with
        // both receivers yields Property2.
        int receiverCount = (descriptor.dispatchReceiver != null ? 1 : 0) + (descriptor.extensionReceiver != null ? 1 : 0);
        boolean isVar = descriptor.isVar;
        DeclarationContainer container = (DeclarationContainer) this.delegate;
        if (isVar) {
            if (receiverCount == 0) {
                return new MutableProperty0(container, descriptor);
            }
            if (receiverCount == 1) {
                return new MutableProperty1(container, descriptor);
            }
            if (receiverCount == 2) {
                return new MutableProperty2(container, descriptor);
            }
        } else {
            if (receiverCount == 0) {
                return new Property0(container, descriptor);
            }
            if (receiverCount == 1) {
                return new Property1(container, descriptor);
            }
            if (receiverCount == 2) {
                return new Property2(container, descriptor);
            }
        }
        throw new ReflectionError("Unsupported property: " + descriptor, 0);
    }

    @Override
    public Object visitTypeAlias(TypeAliasDescriptorImpl descriptor, Object data) {
        return null;
    }

    @Override
    public Object visitTypeParameter(TypeParameterDescriptorImpl descriptor, Object data) {
        return null;
    }

    @Override
    public Object visitClass(ClassDescriptorImpl descriptor, Object data) {
        return null;
    }

    @Override
    public Object visitGetter(GetterDescriptorImpl descriptor, Object data) {
        return visitFunction(descriptor, data);
    }

    @Override
    public Object visitSetter(SetterDescriptorImpl descriptor, Object data) {
        return visitFunction(descriptor, data);
    }

    public double getPolarizedTargetLow() {
        synchronized (this) {
            // Defaults 70, 10 and 20 sum to 100. Stored values are not clamped, and nothing here
            // checks that they still sum to 100.
            return getDouble(70.0, "polarized_target_low");
        }
    }

    public double getPolarizedTargetModerate() {
        synchronized (this) {
            return getDouble(10.0, "polarized_target_moderate");
        }
    }

    public double getPolarizedTargetHigh() {
        synchronized (this) {
            return getDouble(20.0, "polarized_target_high");
        }
    }

    @Override
    public CopyBuilder setKind(int i) {
        PathUtils.checkArgument("kind", i);
        return this;
    }

    @Override
    public CopyBuilder setHiddenForClash() {
        return this;
    }

    /**
     * Get global gender from database
     * @return Gender as string
     */
    public synchronized String getGlobalGender() {
        // Defaults to male. getHrMax and getDefaultBanisterB compare the result against female
        // exactly.
        return getString("global_gender", "male");
    }

    /**
     * Get default Banister b parameter based on gender
     * @return Default Banister b parameter
     */
    public double getDefaultBanisterB() {
        synchronized (this) {
            String gender = getGlobalGender();
            // Any value other than exactly female, including male, gets 1.92.
            return "female".equals(gender) ? 1.67 : 1.92;
        }
    }

    public double getDefaultChengBeta() {
        synchronized (this) {
            int fitness = getGlobalFitness();
            // Half-open bands: fitness 24 gives 0.04, 25 gives 0.06, 50 gives 0.085, and 75 or
            // more gives 0.11. These bands match getHrLt's.
            if (fitness < 25) {
                return 0.04;
            } else if (fitness < 50) {
                return 0.06;
            } else if (fitness < 75) {
                return 0.085;
            } else {
                return 0.11;
            }
        }
    }

    public void resetMethodParameters() {
        // Each default is computed from the current fitness and gender before its write, and TRIMP
        // timestamps are cleared after each of the three writes. The PAI method and calibration
        // factors stay as they are.
        synchronized (this) {

            double chengBeta = getDefaultChengBeta();
            synchronized (this) {
                putDouble("cheng_beta", chengBeta, "cheng");
                resetTrimpTimestamps();
            }
            double banisterB = getDefaultBanisterB();
            synchronized (this) {
                putDouble("banister_b", banisterB, "banister");
                resetTrimpTimestamps();
            }
            double itrimpB = getDefaultItrimpB();
            synchronized (this) {
                putDouble("itrimp_b", itrimpB, "itrimp");
                resetTrimpTimestamps();
            }
            AppLogger.info("SettingsManager", "Reset method parameters to fitness-based defaults (PAI unchanged)");
        }
    }

    public synchronized void setGlobalFitness(int fitness) {
        // Stored without range checks. A new fitness changes only results whose keys have no
        // stored value; resetMethodParameters rewrites cheng_beta, banister_b and itrimp_b from
        // it.
        putInt(fitness, "global_fitness", "global");
        resetTrimpTimestamps();
    }

    public synchronized String getGlobalHrmaxMode() {
        // Defaults to shargal. The mode is stored and returned as free text without validation.
        return getString("global_hrmax_mode", "shargal");
    }

    public synchronized void setGlobalHrmaxMode(String mode) {
        // Each heart-rate input setter here saves the raw value and then clears TRIMP timestamps.
        putString("global_hrmax_mode", mode, "global");
        resetTrimpTimestamps();
    }

    public synchronized void setGlobalHrmaxManualValue(int value) {
        // Stored unclamped; getHrMax clamps it to 120..210 when reading.
        putInt(value, "global_hrmax_manual_value", "global");
        resetTrimpTimestamps();
    }

    public synchronized String getGlobalRhrMode() {
        return getString("global_rhr_mode", "manual");
    }

    public synchronized void setGlobalRhrMode(String mode) {
        putString("global_rhr_mode", mode, "global");
        resetTrimpTimestamps();
    }

    public synchronized int getRestingHeartRate() {
        // Clamped to 35..85 when read, so a stored 30 reads as 35 and 90 reads as 85, while
        // setRestingHeartRate stores the raw value.
        int rhr = getInt("resting_heart_rate", 60);
        return Math.max(35, Math.min(85, rhr));
    }

    public synchronized void setRestingHeartRate(int rhr) {
        putInt(rhr, "resting_heart_rate", "global");
        resetTrimpTimestamps();
    }

    public synchronized boolean isShowPaiTimeLine() {
        // Defaults to true, unlike the layer flags.
        return getBoolean("show_pai_time_line", true);
    }

    public synchronized void setShowPaiTimeLine(boolean enabled) {
        putBoolean("show_pai_time_line", enabled);
    }

    public synchronized String getAcwrCouplingMode() {
        // Defaults to coupled and is returned unvalidated.
        return getString("acwr_coupling_mode", "coupled");
    }

    @Override
    public void onCancel() {
        // Kind 21 ends the delegate Animator; every other kind casts delegate to P_2.
        switch (this.kind) {
            case 21:
                ((Animator) this.delegate).end();
                return;
            default:
                ((P_2) this.delegate).a();
                return;
        }
    }

    public synchronized int getSleepStartTimeHour() {
        // The default span runs from 0:00 to 6:00. Hours and minutes are returned without range
        // checks.
        return getInt("sleep_start_time_hour", 0);
    }

    public synchronized int getSleepStartTimeMinute() {
        return getInt("sleep_start_time_minute", 0);
    }

    public synchronized int getSleepEndTimeHour() {
        return getInt("sleep_end_time_hour", 6);
    }

    public synchronized int getSleepEndTimeMinute() {
        return getInt("sleep_end_time_minute", 0);
    }
}
