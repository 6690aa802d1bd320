/*
 * Bundles many unrelated roles into one class whose two untyped slots, store and holder, take
 * their meaning from the constructor used and the kind code it sets. In the settings role, store
 * is a PaiesqueDbManager: getters read a stored string, parse and clamp it or fall back to a
 * default, and setters clamp, skip unchanged values, save with a type tag and category, then reset
 * TRIMP or RHR/HRV timestamps so derived values get rebuilt. Other constructors prepare the slots
 * for device rows, WorkManager preferences and stop requests, location updates, WebVTT parsing,
 * map index blocks, span position arrays, transport stream program tables, playback load event
 * forwarding and type-checking queries that mostly forward to TypeOps. Methods cast the slots to
 * the types their role expects, so each works only on an instance built by the matching
 * constructor.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.animation.Animation;

import androidx.room.RoomSQLiteQuery;
import androidx.work.impl.Processor;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.utils.StopWorkRunnable;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;
import androidx.work.impl.model.Preference;
import androidx.work.impl.model.PreferenceDao;
import androidx.work.impl.model.PreferenceDao_Impl;

import app.log.AppLogger;
import app.share.DeviceNameResolver;
import app.trends.DataManager;
import app.trends.PaiesqueDbManager;
import zones.ChartDefaults;
import charts.ZoneFormatter;
import app.math.ValueRounder;
import work.DateUtils2;

import playback.ForwardLoadError;
import playback.PlaylistSources;
import playback.PlaylistTimeline;

import descriptors.TypeParameter;

import media.LoadData;
import media.SourceEventListener;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ts.SectionReader;
import ts.SectionWrapper;
import ts.TrackIds;
import ts.TransportStreamExtractor;

import org.maplibre.android.location.engine.LocationEngineCallback;
import org.maplibre.android.location.engine.LocationEngineRequest;

import parsers.ParsingException;

import layout.SpanEntry;

import types.SimpleType;
import types.TypeAttributes;
import types.TypeConstructor;
import types.TypeProjection;
import types.UnwrappedType;
import types.Variance;

import strings.TextJoiner;

import common.PlatformInfo;

public final class SettingsStore implements SourceEventListener, sessions.SessionEventListener, typecheck.TypeContext, subtitles.TextParser, SectionReader {
    /**
     * Set once by each constructor; only toString reads it, printing solver weights for kind 22
     * and the default Object text for every other kind.
     */
    public final int kind;
    /**
     * First untyped slot whose runtime type depends on the constructor, for example the
     * PaiesqueDbManager in the settings role, an int array in the span-position role, or a
     * BlockCache in the map-index role.
     */
    public Object store;
    /**
     * Second untyped slot paired with store, for example the listener list in the settings role,
     * the FileChannel for map index reads or the CssParser for WebVTT; asUnmodifiableMap and
     * requestLocationUpdates fill it lazily when it is null.
     */
    public Object holder;
    /** FIT import result role (app.parser.StreamParser): the HeartRateSample list and the device name. */
    public Object samples;
    public Object deviceName;

    /**
     * Sets only kind; store and holder stay null until something assigns them.
     */
    public SettingsStore(int kind, boolean flag) {
        this.kind = kind;
    }

    /**
     * Flattens each pair's store (the name) and holder (the value) into consecutive slots,
     * converting anything that is not already a HeaderField through HeaderField.from; two pairs
     * give an array of four laid out as name0, value0, name1, value1.
     */
    public static http.HeaderField[] toHeaderArray(SettingsStore... pairs) {
        http.HeaderField[] fields = new http.HeaderField[pairs.length * 2];
        for (int index = 0; index < pairs.length; index++) {
            SettingsStore pair = pairs[index];
            Object name = pair.store;
            Object value = pair.holder;
            if (!(name instanceof http.HeaderField)) {
                name = http.HeaderField.from(name);
            }
            if (!(value instanceof http.HeaderField)) {
                value = http.HeaderField.from(value);
            }
            int slot = index * 2;
            fields[slot] = (http.HeaderField) name;
            fields[slot + 1] = (http.HeaderField) value;
        }
        return fields;
    }

    /**
     * Builds a kind-23 result from the three values MiscUtils finds for the date and day span,
     * with the combined value in store and the description in holder; when no values exist, or
     * they sum to zero or less, both slots are null.
     */
    public static SettingsStore forDate(TreeMap map, LocalDate date, int days) {
        double[] values = util.MiscUtils.valuesForDate(map, date, days);
        if (values != null) {
            double first = values[0];
            double second = values[1];
            double third = values[2];
            // The negated test also sends a NaN sum to the combine branch, since NaN <= 0.0 is
            // false; a sum of exactly 0 (for example 0, 0, 0) falls through to the empty result.
            if (!(first + second + third <= 0.0)) {
                return new SettingsStore(util.MiscUtils.combine(first, second, third), 23, util.MiscUtils.describe(values));
            }
        }
        return new SettingsStore(null, 23, null);
    }

    /**
     * An empty list shares the EMPTY constant instead of wrapping it; any non-empty list goes into
     * a new TypeAttributes.
     */
    public static TypeAttributes attributesOf(List list) {
        if (list.isEmpty()) {
            return TypeAttributes.EMPTY;
        }
        return new TypeAttributes(list);
    }

    /**
     * Resolves the document a tree URI points at: when the URI also names a document, that id is
     * used, otherwise the tree's root document id, and the result is rebuilt as a document URI
     * under the tree and kept with the context as kind 25, the form createDocument expects.
     */
    public static SettingsStore fromTreeUri(ContextWrapper context, Uri treeUri) {
        String treeDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
        String documentId = DocumentsContract.isDocumentUri(context, treeUri) ? DocumentsContract.getDocumentId(treeUri) : treeDocumentId;
        return new SettingsStore(context, 25, DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
    }

    @Override
    public boolean isClassConstructor(typemodel.ConstructorMarker constructor) {
        return typecheck.TypeOps.isClassConstructor(constructor);
    }

    /**
     * Chronic ACWR window in days, default 28; unlike the RHR/HRV chronic window this value has no
     * clamp and no setter in this class.
     */
    public synchronized int getAcwrChronicWindow() {
        return getIntSetting(28, "acwr_chronic_window");
    }

    /**
     * Hour the sleep window starts, default 0; setSleepWindow writes it together with the other
     * three sleep fields.
     */
    public synchronized int getSleepStartHour() {
        return getIntSetting(0, "sleep_start_time_hour");
    }

    /**
     * Clamps to 0..20 before comparing, so 25.0 is stored as 20.0, and a value equal to the stored
     * one after clamping writes nothing and leaves TRIMP timestamps alone.
     */
    public synchronized void setManualLactateVt2(double value) {
        double clamped = Math.max(0.0, Math.min(20.0, value));
        if (Double.compare(clamped, getManualLactateVt2()) == 0) {
            return;
        }
        putDoubleSetting("manual_lactate_vt2", clamped, "global");
        // A changed lactate point alters values that TRIMP depends on, so the stored TRIMP
        // timestamps are cleared to force recalculation.
        resetTrimpTimestamps();
    }

    @Override
    public void visitConstructor(typemodel.SimpleTypeMarker type, typemodel.ConstructorMarker constructor) {}

    /**
     * Stored mode string, default "coupled"; isAcwrUncoupled compares it against "uncoupled", so
     * any other stored text counts as coupled.
     */
    public synchronized String getAcwrCouplingMode() {
        return getStringSetting("acwr_coupling_mode", "coupled");
    }

    public synchronized int getSleepStartMinute() {
        return getIntSetting(0, "sleep_start_time_minute");
    }

    /**
     * Clamps to 35..210 bpm, so 220 is stored as 210; VT1 only takes effect while the manual
     * profile is on, since getEffectiveVt1 returns 0 otherwise, yet a change still resets TRIMP
     * timestamps.
     */
    public synchronized void setManualVt1(int value) {
        int clamped = Math.max(35, Math.min(210, value));
        if (clamped == getManualVt1()) {
            return;
        }
        putIntSetting(clamped, "manual_vt1", "global");
        resetTrimpTimestamps();
    }

    @Override
    public TypeConstructor typeConstructor(typemodel.SimpleTypeMarker type) {
        return typecheck.TypeOps.constructorOf(type);
    }

    /**
     * Age in years, default 40; the default HRmax estimate in getHrMaxManualValue is derived from
     * it.
     */
    public synchronized int getAge() {
        return getIntSetting(40, "global_age");
    }

    /**
     * Builds a read-only copy of the HashMap in store on the first call and caches it in holder;
     * later changes to store do not show up in the returned map because the copy is never rebuilt.
     */
    public synchronized Map asUnmodifiableMap() {
        if ((Map) holder == null) {
            holder = Collections.unmodifiableMap(new HashMap<>((HashMap) store));
        }
        return (Map) holder;
    }

    /**
     * Same 35..210 bpm clamp and unchanged-value rule as setManualVt1.
     */
    public synchronized void setManualVt2(int value) {
        int clamped = Math.max(35, Math.min(210, value));
        if (clamped == getManualVt2()) {
            return;
        }
        putIntSetting(clamped, "manual_vt2", "global");
        resetTrimpTimestamps();
    }

    @Override
    public SimpleType upperBound(types.FlexibleType type) {
        return typecheck.TypeOps.upperBoundOf(type);
    }

    /**
     * Maps each devices row _id, boxed as a Long, to its NAME; any failure is logged and the
     * method returns whatever rows had been read up to that point instead of throwing.
     */
    public HashMap loadDeviceDisplayNames() {
        HashMap names = new HashMap<>();
        try {
            Cursor cursor = ((SQLiteDatabase) store).rawQuery("SELECT _id, NAME FROM devices", null);
            try {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    String name = cursor.getString(1);
                    names.put(id, name);
                }
            } catch (Throwable e) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                }
                throw e;
            }
            // The normal path closes the cursor here rather than in a finally, since the catch
            // above has already closed it when the loop fails.
            cursor.close();
            return names;
        } catch (Exception e) {
            AppLogger.exception("DeviceRepository", "Error loading device display names", e);
            return names;
        }
    }

    /**
     * Returns the default both when the key has no stored value and when the read throws; an empty
     * stored string is returned as is, unlike the int and double readers, which treat blank text
     * as missing.
     */
    public String getStringSetting(String key, String defaultValue) {
        String value;
        try {
            value = ((PaiesqueDbManager) store).getSetting(key);
        } catch (Exception e) {
            AppLogger.exception("SettingsManager", "Error reading string setting: ".concat(key), e);
            return defaultValue;
        }
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

    /**
     * Clamps to 35..85 bpm, the same range getRestingHeartRate applies on read, so 30 becomes 35
     * and, if 35 is already stored, the call writes nothing.
     */
    public synchronized void setRestingHeartRate(int value) {
        int clamped = Math.max(35, Math.min(85, value));
        if (clamped == getRestingHeartRate()) {
            return;
        }
        putIntSetting(clamped, "resting_heart_rate", "global");
        resetTrimpTimestamps();
    }

    @Override
    public boolean isNotNullType(typemodel.TypeMarker type) {
        // True only when the type is simple and TypeOps can view it as a not-null type; a type
        // that is not simple gives false.
        checks.NullChecks.checkParameter("<this>", type);
        SimpleType simple = typecheck.TypeOps.asSimpleType(type);
        return (simple != null ? typecheck.TypeOps.asNotNullType(simple) : null) != null;
    }

    /**
     * Clamped on read to 1..10 m with default 3, so a stored 15 reads as 10 and an unparsable
     * value reads as 3.
     */
    public synchronized double getAscentBaroThreshold() {
        return Math.max(1.0, Math.min(10.0, getDoubleSetting(3.0, "ascent_baro_threshold_metres")));
    }

    // Names the sharing/chart code reads these settings under.
    public int getRestingHeartRateSetting() {
        return getRestingHeartRate();
    }

    public int getHrMax() {
        return getZoneMaxHr();
    }

    public double[] getManualPhysiologicalValues() {
        return getManualLactateProfile();
    }

    public int getGlobalFitness() {
        return getFitness();
    }

    public boolean isConservativeAscent() {
        return isAscentConservative();
    }

    public float getDistanceStepMeters() {
        return getDistanceStep();
    }

    public int getDistanceMinIntervalSec() {
        return getDistanceMinInterval();
    }

    public String getStringOrDefault(String key, String defaultValue) {
        return getStringSetting(key, defaultValue);
    }

    /**
     * Locks this object around getStringSetting; getDistanceStep calls it while already holding
     * the same lock, which works because Java monitors are reentrant.
     */
    public synchronized String readString(String key, String defaultValue) {
        return getStringSetting(key, defaultValue);
    }

    /**
     * Writes on every call with no unchanged-value check and resets no timestamps.
     */
    public synchronized void setPublicLiveSharing(boolean enabled) {
        putBooleanSetting("sharing_public_live_enabled", "general", enabled);
        AppLogger.debug("SettingsManager", "Public live sharing ".concat(enabled ? "enabled" : "disabled"));
    }

    @Override
    public TypeProjection getListArgument(typemodel.ArgumentListMarker list, int index) {
        checks.NullChecks.checkParameter("<this>", list);
        if (list instanceof typemodel.SimpleTypeMarker) {
            return typecheck.TypeOps.argumentAt((typemodel.TypeMarker) list, index);
        }
        if (!(list instanceof typemodel.ArgumentList)) {
            String description = String.valueOf(list);
            Class listClass = list.getClass();
            String message = ("unknown type argument list type: " + description + ", " + checks.ReflectionInfo.factory.nameOf(listClass)).toString();
            throw new IllegalStateException(message);
        }
        Object argument = ((typemodel.ArgumentList) list).get(index);
        // The element must be non-null before it is cast to TypeProjection.
        checks.NullChecks.checkValue("get(...)", argument);
        return (TypeProjection) argument;
    }

    /**
     * Clamped on read to 1..30 m with default 10, a wider range than the barometric threshold.
     */
    public synchronized double getAscentGpsThreshold() {
        return Math.max(1.0, Math.min(30.0, getDoubleSetting(10.0, "ascent_gps_threshold_metres")));
    }

    /**
     * TRIMP method number used by the charts, default 2; getTrimpThreshold maps method numbers to
     * threshold rules.
     */
    public synchronized int getChartTrimpMethod() {
        return getIntSetting(2, "chart_trimp_method");
    }

    /**
     * Limits the window to 21..60 days, so 14 becomes 21 and 90 becomes 60; a changed value resets
     * RHR and HRV timestamps rather than TRIMP ones.
     */
    public synchronized void setRhrHrvChronicWindow(int days) {
        if (days < 21) {
            days = 21;
        }
        if (days > 60) {
            days = 60;
        }
        if (days == getRhrHrvChronicWindow()) {
            return;
        }
        putIntSetting(days, "rhr_hrv_chronic_window", "global");
        resetRhrHrvTimestamps();
    }

    @Override
    public void onLoadStarted(int windowIndex, media.PeriodId periodId, media.LoadEventInfo loadInfo, LoadData loadData) {
        Pair pair = resolvePeriod(windowIndex, periodId);
        if (pair != null) {
            ((common.EventPoster) ((PlaylistSources) holder).eventHandler).post(new playback.ForwardLoadEvent(this, pair, loadInfo, loadData, 0));
        }
    }

    /**
     * Reads banister_b with a gender-based default and clamps it to 1.5..2.5, so a stored 3.0
     * reads as 2.5 and a missing value reads as 1.67 or 1.92.
     */
    public synchronized double getBanisterB() {
        return Math.max(1.5, Math.min(2.5, getDoubleSetting(getBanisterDefault(), "banister_b")));
    }

    /**
     * Picks a threshold rule by method number and turns it into bpm from the zone resting and
     * maximum heart rates: methods 1 to 3 each hand one of the stored rule strings to
     * ThresholdCalculator, method 4 adds 30 % of the heart rate reserve to resting, and any other
     * number gives half of HRmax.
     */
    public synchronized int getTrimpThreshold(int method) {
        int rest = getZoneRestingHr();
        int max = getZoneMaxHr();
        String mode;
        if (method != 1) {
            if (method != 2) {
                if (method != 3) {
                    if (method != 4) {
                        // Integer division, so an HRmax of 191 gives 95.
                        return max / 2;
                    }
                    // Example: resting 60 and maximum 190 give 60 + round(130 × 0.3) = 99 bpm.
                    return rest + (int) Math.round((max - rest) * 0.3);
                }
                mode = getTrimpThresholdMethod2();
            } else {
                mode = getTrimpThresholdMethod1();
            }
        } else {
            mode = getTrimpThresholdMethod3();
        }
        return zones.ThresholdCalculator.threshold(rest, max, mode);
    }

    /**
     * mode must be non-null because equals is called on it; an unchanged mode writes nothing.
     */
    public synchronized void setGlobalRhrMode(String mode) {
        if (mode.equals(getGlobalRhrMode())) {
            return;
        }
        putStringSetting("global_rhr_mode", mode, "global");
        resetTrimpTimestamps();
    }

    @Override
    public boolean isCapturedNotNull(typemodel.CapturedMarker type) {
        return typecheck.TypeOps.isCapturedNotNull(type);
    }

    /**
     * Any stored text other than "true" in any letter case parses as false, so a corrupt value
     * reads as false rather than the default; only a missing key or a failed read yields the
     * default.
     */
    public boolean getBooleanSetting(String key, boolean defaultValue) {
        try {
            String value = ((PaiesqueDbManager) store).getSetting(key);
            if (value != null) {
                return Boolean.parseBoolean(value);
            }
            return defaultValue;
        } catch (Exception e) {
            AppLogger.exception("SettingsManager", "Error reading boolean setting: ".concat(key), e);
            return defaultValue;
        }
    }

    /**
     * Rule string for the TRIMP threshold, default "hrrest", like the other three rule strings.
     */
    public synchronized String getTrimpThresholdMethod1() {
        return getStringSetting("trimp_threshold_method_1", "hrrest");
    }

    public synchronized void setSharingEnabled(boolean enabled) {
        putGeneralBoolean("sharing_enabled", enabled);
        if (!enabled) {
            // Switching sharing off also switches public live sharing off and clears the static
            // sharingActive flag, so the public mode cannot stay stored as on while sharing itself
            // is off.
            setPublicLiveSharing(false);
            DateUtils2.sharingActive = false;
        }
        for (Object listener : (CopyOnWriteArrayList) holder) {
            if (listener != null) {
                throw new ClassCastException();
            }
            try {
                throw null;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public int listSize(typemodel.ArgumentListMarker list) {
        checks.NullChecks.checkParameter("<this>", list);
        if (list instanceof typemodel.SimpleTypeMarker) {
            return typecheck.TypeOps.argumentCount((typemodel.TypeMarker) list);
        }
        if (!(list instanceof typemodel.ArgumentList)) {
            String description = String.valueOf(list);
            Class listClass = list.getClass();
            String message = ("unknown type argument list type: " + description + ", " + checks.ReflectionInfo.factory.nameOf(listClass)).toString();
            throw new IllegalStateException(message);
        }
        return ((typemodel.ArgumentList) list).size();
    }

    /**
     * Minimum seconds between distance samples, default 0.
     */
    public synchronized int getDistanceMinInterval() {
        return getIntSetting(0, "distance_min_interval_sec");
    }

    public synchronized String getTrimpThresholdMethod2() {
        return getStringSetting("trimp_threshold_method_2", "hrrest");
    }

    public synchronized void setShowPaiTimeLine(boolean enabled) {
        putBooleanSetting("show_pai_time_line", "general", enabled);
    }

    @Override
    public typemodel.VarianceMarker parameterVariance(TypeParameter parameter) {
        checks.NullChecks.checkParameter("$receiver", parameter);
        Variance variance = parameter.getVariance();
        checks.NullChecks.checkValue("getVariance(...)", variance);
        return Conversions.toVarianceMarker(variance);
    }

    /**
     * Parses the stored step in metres with default 20: text that does not parse as a float,
     * including an empty stored string, gives 20.0, and a negative value is raised to 0, so "-5"
     * reads as 0.0 and "abc" as 20.0.
     */
    public float getDistanceStep() {
        float step;
        synchronized (this) {
            String value = readString("distance_step_m", "20.0");
            try {
                step = Float.parseFloat(value);
            } catch (NumberFormatException e) {
                return 20.0F;
            }
            if (step < 0.0F) {
                step = 0.0F;
            }
        }
        return step;
    }

    public synchronized String getTrimpThresholdMethod3() {
        return getStringSetting("trimp_threshold_method_3", "hrrest");
    }

    /**
     * Writes all four fields under the sleep category only when at least one differs from the
     * stored window; hours and minutes are stored as given with no range check, and a change
     * resets RHR and HRV timestamps because the rest window depends on these times.
     */
    public synchronized void setSleepWindow(int startHour, int startMinute, int endHour, int endMinute) {
        if (startHour == getSleepStartHour() && startMinute == getSleepStartMinute() && endHour == getSleepEndHour() && endMinute == getSleepEndMinute()) {
            return;
        }
        putIntSetting(startHour, "sleep_start_time_hour", "sleep");
        putIntSetting(startMinute, "sleep_start_time_minute", "sleep");
        putIntSetting(endHour, "sleep_end_time_hour", "sleep");
        putIntSetting(endMinute, "sleep_end_time_minute", "sleep");
        resetRhrHrvTimestamps();
    }

    @Override
    public SimpleType asSimpleType(typemodel.TypeMarker type) {
        return typecheck.TypeOps.asSimpleType(type);
    }

    /**
     * Trims the stored text and parses it: missing or blank text gives the default silently, a
     * malformed number is logged as a warning and gives the default, and any other failure is
     * logged as an exception; for example " 2.5 " reads as 2.5 while "2,5" reads as the default.
     */
    public double getDoubleSetting(double defaultValue, String key) {
        try {
            String value = ((PaiesqueDbManager) store).getSetting(key);
            if (value != null) {
                String trimmed = value.trim();
                if (!trimmed.isEmpty()) {
                    try {
                        return Double.parseDouble(trimmed);
                    } catch (NumberFormatException e) {
                        AppLogger.warn("SettingsManager", "Invalid double format for setting " + key + ": " + trimmed);
                        return defaultValue;
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.exception("SettingsManager", "Error reading double setting: ".concat(key), e);
        }
        return defaultValue;
    }

    public synchronized String getTrimpThresholdMethod4() {
        return getStringSetting("trimp_threshold_method_4", "hrrest");
    }

    public synchronized void putGeneralString(String key, String value) {
        putStringSetting(key, value, "general");
    }

    @Override
    public SimpleType original(types.NotNullType type) {
        return typecheck.TypeOps.originalOf(type);
    }

    /**
     * The zone HRmax is the stored or age-estimated value from getHrMaxManualValue; the stored
     * HRmax mode is not consulted here.
     */
    public synchronized int getZoneMaxHr() {
        return getHrMaxManualValue();
    }

    /**
     * True only while the manual profile is on and both stored VTs are above zero; their stored
     * defaults of 0 keep it false until both are set.
     */
    public synchronized boolean hasManualThresholds() {
        int vt1 = getEffectiveVt1();
        int vt2 = getEffectiveVt2();
        return vt1 > 0 && vt2 > 0;
    }

    /**
     * Saves with the "string" type tag; the category is passed to the database as given.
     */
    public synchronized void putStringSetting(String key, String value, String category) {
        ((PaiesqueDbManager) store).saveSetting(key, value, "string", category);
    }

    @Override
    public boolean hasFlexibleNullability(UnwrappedType type) {
        checks.NullChecks.checkParameter("<this>", type);
        return typecheck.TypeOps.isMarkedNullable(lowerBoundIfFlexible(type)) != typecheck.TypeOps.isMarkedNullable(upperBoundIfFlexible(type));
    }

    /**
     * Returns rest, VT1, VT2 and maximum lactate in that order while the manual profile is on,
     * else null; all five reads happen under one lock, so the synchronized setters cannot change
     * values halfway through the snapshot.
     */
    public double[] getManualLactateProfile() {
        synchronized (this) {
            if (isManualProfileEnabled()) {
                return new double[]{getManualLactateRest(), getManualLactateVt1(), getManualLactateVt2(), getManualLactateMax()};
            }
        }
        return null;
    }

    /**
     * Runs the DAO insert inside a transaction on the WorkDatabase; the transaction commits only
     * if setTransactionSuccessful is reached, so an exception from the insert is rolled back by
     * endTransaction in the finally block.
     */
    public void insertPreference(Preference preference) {
        WorkDatabase database = (WorkDatabase) this.store;
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            ((PreferenceDao) holder).insertPreference(preference);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Null when no array is held; otherwise the element at index, boxed, and an index outside the
     * array throws ArrayIndexOutOfBoundsException.
     */
    public Double valueAt(int index) {
        double[] values = (double[]) this.store;
        if (values == null) {
            return null;
        }
        return values[index];
    }

    // HealthMetricsStore reads the zone snapshot under this name.
    public Double getDoubleAt(int index) {
        return valueAt(index);
    }

    @Override
    public boolean areEqualConstructors(typemodel.ConstructorMarker first, typemodel.ConstructorMarker second) {
        checks.NullChecks.checkParameter("c1", first);
        checks.NullChecks.checkParameter("c2", second);
        if (!(first instanceof TypeConstructor)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!(second instanceof TypeConstructor)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!typecheck.TypeOps.sameConstructor(first, second)) {
            TypeConstructor firstConstructor = (TypeConstructor) first;
            TypeConstructor secondConstructor = (TypeConstructor) second;
            Map substitutions = (Map) this.store;
            if (!((typecheck.EqualityAxioms) holder).areEqual(firstConstructor, secondConstructor)) {
                if (substitutions != null) {
                    TypeConstructor firstMatch = (TypeConstructor) substitutions.get(firstConstructor);
                    TypeConstructor secondMatch = (TypeConstructor) substitutions.get(secondConstructor);
                    if (firstMatch != null && firstMatch.equals(secondConstructor) || secondMatch != null && secondMatch.equals(firstConstructor)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Any source value other than exactly "always_all" keeps the caller's device id.
     */
    public synchronized int getRecoveryDeviceId(int deviceId) {
        // -1 means all devices combined.
        return "always_all".equals(getRecoveryDataSource()) ? -1 : deviceId;
    }

    public synchronized boolean isAcwrUncoupled() {
        return "uncoupled".equals(getAcwrCouplingMode());
    }

    /**
     * Queues a StopWorkRunnable for the token on the task executor's thread instead of stopping
     * the work on the calling thread.
     */
    public void stopWork(StartStopToken workSpecId, int reason) {
        checks.NullChecks.checkParameter("workSpecId", workSpecId);
        ((TaskExecutor) holder).executeOnTaskThread(new StopWorkRunnable((Processor) store, workSpecId, false, reason));
    }

    @Override
    public UnwrappedType unwrapType(typemodel.TypeMarker type) {
        return typecheck.TypeOps.unwrapType(type);
    }

    public synchronized int getZoneRestingHr() {
        return getRestingHeartRate();
    }

    public synchronized boolean isAscentConservative() {
        return getBooleanSetting("ascent_conservative", false);
    }

    @Override
    public boolean isCapturedType(typemodel.SimpleTypeMarker type) {
        checks.NullChecks.checkParameter("<this>", type);
        SimpleType simple = typecheck.TypeOps.asSimpleType(type);
        return (simple != null ? typecheck.TypeOps.asCapturedType(this, simple) : null) != null;
    }

    /**
     * Takes the larger of the user's interval (default 60 s) and the server minimum (default 0),
     * so the server floor wins; a user value of 30 with a server minimum of 45 gives 45.
     */
    public int getSharingInterval() {
        return Math.max(getIntSetting(60, "sharing_interval_sec"), getIntSetting(0, "server_min_interval_seconds"));
    }

    public int getSharingIntervalSec() {
        return getSharingInterval();
    }

    public synchronized boolean isFirstRunComplete() {
        return getBooleanSetting("first_run_complete", false);
    }

    @Override
    public typemodel.SimpleTypeMarker stripNotNull(typemodel.SimpleTypeMarker type) {
        checks.NullChecks.checkParameter("<this>", type);
        types.NotNullType notNull = typecheck.TypeOps.asNotNullType(type);
        if (notNull != null) {
            SimpleType originalType = typecheck.TypeOps.originalOf(notNull);
            if (originalType != null) {
                return originalType;
            }
        }
        return type;
    }

    /**
     * Returns 0 while the manual profile is off, whatever VT1 is stored; the check and the read
     * share one lock so a concurrent toggle cannot fall between them.
     */
    public int getEffectiveVt1() {
        int vt1;
        synchronized (this) {
            if (!isManualProfileEnabled()) {
                return 0;
            }
            vt1 = getManualVt1();
        }
        return vt1;
    }

    /**
     * True only for "period"; getIntensityTargetWindow already folds every other stored value into
     * "week".
     */
    public synchronized boolean isPeriodTargetWindow() {
        return "period".equals(getIntensityTargetWindow());
    }

    @Override
    public typemodel.CaptureMarker captureMarkerOf(typemodel.CapturedMarker type) {
        return typecheck.TypeOps.captureMarkerOf(type);
    }

    public int getEffectiveVt2() {
        int vt2;
        synchronized (this) {
            if (!isManualProfileEnabled()) {
                return 0;
            }
            vt2 = getManualVt2();
        }
        return vt2;
    }

    // The Trends legend (LegendTask) reads these settings under these names.
    public synchronized String getGlobalGender() {
        return getGender();
    }

    public synchronized boolean isUncoupled() {
        return isAcwrUncoupled();
    }

    public synchronized boolean isPeriodWindow() {
        return isPeriodTargetWindow();
    }

    public synchronized boolean isManualPhysiologicalEnabled() {
        return isManualProfileEnabled();
    }

    public int getVt1IfPhysiological() {
        return getEffectiveVt1();
    }

    public int getVt2IfPhysiological() {
        return getEffectiveVt2();
    }

    public synchronized double getBanisterExponent() {
        return getBanisterB();
    }

    public synchronized String getRestingHrMode() {
        return getGlobalRhrMode();
    }

    public synchronized boolean isSharingLocationOnly() {
        return getBooleanSetting("sharing_location_only", false);
    }

    @Override
    public boolean isClassType(typemodel.SimpleTypeMarker type) {
        checks.NullChecks.checkParameter("<this>", type);
        return typecheck.TypeOps.isClassConstructor(typecheck.TypeOps.constructorOf(type));
    }

    /**
     * Maps a child source's window and period onto the playlist. The window index is shifted by
     * the holder's windowOffset, and the period is looked up among the holder's periodIds by
     * sequence number, then re-keyed with a Pair of the holder uid and the child's period uid. A
     * null periodId passes through as null, while a non-null one with no matching sequence number
     * makes the whole result null. Example: windowOffset 3 and window 1 with a matching period
     * give (4, that period re-keyed).
     */
    public Pair resolvePeriod(int windowIndex, media.PeriodId periodId) {
        playback.SourceHolder sourceHolder = (playback.SourceHolder) this.store;
        media.PeriodId resolved = null;
        if (periodId != null) {
            int index = 0;
            while (true) {
                if (index < sourceHolder.periodIds.size()) {
                    if (((media.PeriodId) sourceHolder.periodIds.get(index)).sequenceNumber != periodId.sequenceNumber) {
                        index++;
                        continue;
                    }
                    Object periodUid = periodId.periodUid;
                    Object holderUid = sourceHolder.uid;
                    int unsetIndex = PlaylistTimeline.INDEX_UNSET;
                    resolved = periodId.withPeriodUid(Pair.create(holderUid, periodUid));
                } else {
                    resolved = null;
                }
                if (resolved == null) {
                    return null;
                }
                break;
            }
        }
        return Pair.create(windowIndex + sourceHolder.windowOffset, resolved);
    }

    public synchronized boolean isManualProfileEnabled() {
        return getBooleanSetting("manual_physiological_profile_enabled", false);
    }

    @Override
    public int argumentCount(typemodel.TypeMarker type) {
        return typecheck.TypeOps.argumentCount(type);
    }

    public synchronized int getFitness() {
        return getIntSetting(33, "global_fitness");
    }

    public synchronized boolean isPublicLiveSharing() {
        return getBooleanSetting("sharing_public_live_enabled", false);
    }

    @Override
    public boolean isStarProjection(TypeProjection projection) {
        return typecheck.TypeOps.isStarProjection(projection);
    }

    public synchronized String getGender() {
        return getStringSetting("global_gender", "male");
    }

    public synchronized boolean isSharingEnabled() {
        return getBooleanSetting("sharing_enabled", false);
    }

    @Override
    public typemodel.VarianceMarker projectionVariance(TypeProjection projection) {
        return typecheck.TypeOps.projectionVariance(projection);
    }

    /**
     * 1.67 for "female" and 1.92 for any other gender, including the stored default "male";
     * getBanisterB and resetMethodParameters use it.
     */
    public synchronized double getBanisterDefault() {
        return "female".equals(getGender()) ? 1.67 : 1.92;
    }

    public synchronized boolean isSharingUserOnly() {
        return getBooleanSetting("sharing_user_only", false);
    }

    @Override
    public SimpleType withNullability(typemodel.SimpleTypeMarker type, boolean nullable) {
        return typecheck.TypeOps.withNullability(type, nullable);
    }

    public synchronized String getHrMaxMode() {
        return getStringSetting("global_hrmax_mode", "shargal");
    }

    @Override
    public UnwrappedType projectionType(TypeProjection projection) {
        return typecheck.TypeOps.projectionType(projection);
    }

    /**
     * Gives each distinct key a stable index from the counter in holder: known keys are served
     * without locking, and first-time keys are rechecked under a lock on the map, so two threads
     * racing on the same new key get one value and the counter advances once. With a fresh
     * counter, calls with "a", "b", "a" return 0, 1, 0.
     */
    public int indexFor(String key) {
        ConcurrentHashMap indices = (ConcurrentHashMap) this.store;
        checks.NullChecks.checkParameter("<this>", indices);
        Integer existing = (Integer) indices.get(key);
        if (existing == null) {
            int value;
            synchronized (indices) {
                Number number = (Integer) indices.get(key);
                if (number == null) {
                    int next = ((AtomicInteger) holder).getAndIncrement();
                    number = next;
                    indices.putIfAbsent(key, next);
                }
                value = number.intValue();
            }
            return value;
        }
        return existing;
    }

    /**
     * Opens a gap of count slots at start: later entries move right, the gap is filled with -1,
     * and every span at or after start moves up by count. Nothing happens when no array exists or
     * start lies past its end. Example: [5, 6, 7, 8, …] with start 1 and count 2 becomes [5, -1,
     * -1, 6, 7, …].
     */
    public void offsetForAddition(int start, int count) {
        int[] data = (int[]) this.store;
        if (data != null && start < data.length) {
            int end = start + count;
            // Grows the array so index end exists; entries pushed past the last slot by the shift
            // are lost.
            ensureSize(end);
            int[] grown = (int[]) this.store;
            System.arraycopy(grown, start, grown, end, grown.length - start - count);
            Arrays.fill((int[]) this.store, start, end, -1);
            List items = (ArrayList) this.holder;
            if (items != null) {
                for (int index = items.size() - 1; index >= 0; index--) {
                    SpanEntry item = (SpanEntry) ((ArrayList) this.holder).get(index);
                    int position = item.position;
                    if (position >= start) {
                        item.position = position + count;
                    }
                }
            }
        }
    }

    @Override
    public void parse(byte[] data, int offset, int length, subtitles.OutputOptions options, common.CueConsumer output) {
        common.ByteReader reader = (common.ByteReader) this.store;
        // reset takes the limit first, so the reader stops at offset + length rather than at the
        // end of the array.
        reader.reset(offset + length, data);
        reader.setPosition(offset);
        ArrayList styles = new ArrayList<>();
        try {
            // A bad header is rethrown as an unchecked IllegalArgumentException.
            webvtt.WebvttHeader.validate(reader);
        } catch (ParsingException e) {
            throw new IllegalArgumentException(e);
        }
        // Skips the header's remaining lines up to and including the first blank line.
        while (!TextUtils.isEmpty(reader.readLine(charsets.TextEncodings.DEFAULT))) {}
        ArrayList cueList = new ArrayList<>();
        while (true) {
            int blockStart = 0;
            // 0 = end of input, 1 = comment, 2 = style block, 3 = cue
            int blockType = -1;
            while (blockType == -1) {
                // Remembers where the block began so the reader can be rewound after peeking at
                // its first line.
                blockStart = reader.position;
                String line = reader.readLine(charsets.TextEncodings.DEFAULT);
                if (line == null) {
                    blockType = 0;
                    continue;
                }
                if ("STYLE".equals(line)) {
                    blockType = 2;
                    continue;
                }
                if (line.startsWith("NOTE")) {
                    blockType = 1;
                    continue;
                }
                // Any other line, including a blank one, is treated as the start of a cue.
                blockType = 3;
            }
            reader.setPosition(blockStart);
            if (blockType == 0) {
                break;
            }
            if (blockType == 1) {
                while (!TextUtils.isEmpty(reader.readLine(charsets.TextEncodings.DEFAULT))) {}
                continue;
            }
            if (blockType == 2) {
                // Styles must come before every cue; a STYLE block after a cue aborts the whole
                // parse.
                if (!cueList.isEmpty()) {
                    throw new IllegalArgumentException("A style block was found after the first cue.");
                }
                // Consumes the STYLE line itself so the CSS starts on the next line.
                reader.readLine(charsets.TextEncodings.DEFAULT);
                webvtt.CssParser cssParser = (webvtt.CssParser) this.holder;
                common.ByteReader cssReader = cssParser.reader;
                StringBuilder tokenBuilder = cssParser.builder;
                tokenBuilder.setLength(0);
                // The CSS parser gets its own reader over the same bytes, limited to the end of
                // the style block, so CSS tokens cannot run into the cues that follow.
                int styleStart = reader.position;
                while (!TextUtils.isEmpty(reader.readLine(charsets.TextEncodings.DEFAULT))) {}
                byte[] readerData = reader.data;
                cssReader.reset(reader.position, readerData);
                cssReader.setPosition(styleStart);
                ArrayList blockStyles = new ArrayList<>();
                while (true) {
                    webvtt.CssParser.skipWhitespaceAndComments(cssReader);
                    String selector;
                    // Each rule must begin with "::cue"; anything else ends parsing of this style
                    // block, keeping the rules already read.
                    if (cssReader.bytesLeft() >= 5 && "::cue".equals(cssReader.readString(5, charsets.TextEncodings.DEFAULT))) {
                        int tokenStart = cssReader.position;
                        String token = webvtt.CssParser.nextToken(cssReader, tokenBuilder);
                        if (token != null) {
                            // A bare "::cue {" gives an empty selector; the brace is pushed back
                            // for the check below.
                            if ("{".equals(token)) {
                                cssReader.setPosition(tokenStart);
                                selector = "";
                            } else {
                                if ("(".equals(token)) {
                                    int position = cssReader.position;
                                    int limit = cssReader.limit;
                                    byte[] bytes;
                                    int next;
                                    // Scans forward to the closing parenthesis; the selector is
                                    // the trimmed text before it, so "::cue(abc) {" gives "abc",
                                    // and the following token must then be ")".
                                    for (int found = 0; position < limit && found == 0; found = (char) bytes[position] == ')' ? 1 : 0, position = next) {
                                        bytes = cssReader.data;
                                        next = position + 1;
                                    }
                                    position--;
                                    selector = cssReader.readString(position - cssReader.position, charsets.TextEncodings.DEFAULT).trim();
                                } else {
                                    selector = null;
                                }
                                if (!")".equals(webvtt.CssParser.nextToken(cssReader, tokenBuilder))) {
                                    selector = null;
                                }
                            }
                        } else {
                            selector = null;
                        }
                    } else {
                        selector = null;
                    }
                    // A rule without a usable selector and an opening brace ends parsing of the
                    // block.
                    if (selector == null || !"{".equals(webvtt.CssParser.nextToken(cssReader, tokenBuilder))) {
                        break;
                    }
                    // Starts from an unset style: empty targets, no colours, and -1 in each flag
                    // until a declaration sets it.
                    webvtt.CssStyle style = new webvtt.CssStyle();
                    style.targetId = "";
                    style.targetTag = "";
                    style.targetClasses = Collections.EMPTY_SET;
                    style.targetVoice = "";
                    style.fontFamily = null;
                    style.hasFontColor = false;
                    style.hasBackgroundColor = false;
                    style.linethrough = -1;
                    style.underline = -1;
                    style.bold = -1;
                    style.italic = -1;
                    style.fontSizeUnit = -1;
                    style.rubyPosition = -1;
                    style.combineUpright = false;
                    if (!"".equals(selector)) {
                        // Text from the character found by indexOf(91) onward is matched against
                        // VOICE_PATTERN for a target voice and then cut off the selector whether
                        // or not it matched.
                        int bracket = selector.indexOf(91);
                        if (bracket != -1) {
                            Matcher matcher = webvtt.CssParser.VOICE_PATTERN.matcher(selector.substring(bracket));
                            if (matcher.matches()) {
                                String voice = matcher.group(1);
                                voice.getClass();
                                style.targetVoice = voice;
                            }
                            selector = selector.substring(0, bracket);
                        }
                        int sdkLevel = PlatformInfo.sdkLevel;
                        // The limit of -1 keeps trailing empty parts, so a selector ending in a
                        // dot adds an empty class name.
                        String[] parts = selector.split("\\.", -1);
                        // The head before the first dot is split into targetTag and targetId at
                        // the character found by indexOf(35), or is all tag when that character is
                        // absent; the remaining parts become the class set.
                        String head = parts[0];
                        int hash = head.indexOf(35);
                        if (hash != -1) {
                            style.targetTag = head.substring(0, hash);
                            hash++;
                            style.targetId = head.substring(hash);
                        } else {
                            style.targetTag = head;
                        }
                        if (parts.length > 1) {
                            int partCount = parts.length;
                            common.AssertUtils.checkArgument(partCount <= parts.length);
                            String[] classes = Arrays.copyOfRange(parts, 1, partCount);
                            style.targetClasses = new HashSet<>(Arrays.asList(classes));
                        }
                    }
                    int blockEnd = 0;
                    String token = null;
                    // Reads declarations until "}" or the end of input; each token is peeked and
                    // the reader rewound to it when it is not the end of the rule.
                    while (blockEnd == 0) {
                        int tokenStart = cssReader.position;
                        token = webvtt.CssParser.nextToken(cssReader, tokenBuilder);
                        if (token != null && !"}".equals(token)) {
                            blockEnd = 0;
                        } else {
                            blockEnd = 1;
                        }
                        if (blockEnd == 0) {
                            cssReader.setPosition(tokenStart);
                            webvtt.CssParser.skipWhitespaceAndComments(cssReader);
                            String property = webvtt.CssParser.readIdentifier(cssReader, tokenBuilder);
                            // Only a non-empty property name followed by ":" is read further.
                            if (!"".equals(property) && ":".equals(webvtt.CssParser.nextToken(cssReader, tokenBuilder))) {
                                webvtt.CssParser.skipWhitespaceAndComments(cssReader);
                                StringBuilder valueBuilder = new StringBuilder();
                                int valueDone = 0;
                                // Concatenates value tokens until ";" or "}", pushing that
                                // terminator back; a value cut off by the end of input becomes
                                // null and is dropped.
                                while (true) {
                                    String value;
                                    if (valueDone == 0) {
                                        int valueStart = cssReader.position;
                                        String part = webvtt.CssParser.nextToken(cssReader, tokenBuilder);
                                        if (part != null) {
                                            if (!"}".equals(part) && !";".equals(part)) {
                                                valueBuilder.append(part);
                                                continue;
                                            }
                                            cssReader.setPosition(valueStart);
                                            valueDone = 1;
                                            continue;
                                        }
                                        value = null;
                                    } else {
                                        value = valueBuilder.toString();
                                    }
                                    if (value != null && !"".equals(value)) {
                                        int valueEnd = cssReader.position;
                                        String terminator = webvtt.CssParser.nextToken(cssReader, tokenBuilder);
                                        // A ";" is consumed, a "}" is left in place so the outer
                                        // loop can close the rule, and any other token discards
                                        // the declaration.
                                        if (!";".equals(terminator)) {
                                            if (!"}".equals(terminator)) {
                                                break;
                                            }
                                            cssReader.setPosition(valueEnd);
                                        }
                                        // Only the properties tested below change the style; other
                                        // properties are read and ignored.
                                        if ("color".equals(property)) {
                                            style.fontColor = common.ColorParser.parseCssColor(value, true);
                                            style.hasFontColor = true;
                                            break;
                                        }
                                        if ("background-color".equals(property)) {
                                            style.backgroundColor = common.ColorParser.parseCssColor(value, true);
                                            style.hasBackgroundColor = true;
                                            break;
                                        }
                                        if ("ruby-position".equals(property)) {
                                            // "over" sets 1, "under" sets 2, and any other value
                                            // leaves the rule's ruby position at -1.
                                            if ("over".equals(value)) {
                                                style.rubyPosition = 1;
                                                break;
                                            }
                                            if ("under".equals(value)) {
                                                style.rubyPosition = 2;
                                            }
                                            break;
                                        }
                                        if ("text-combine-upright".equals(property)) {
                                            // On for "all" or any value beginning with "digits".
                                            style.combineUpright = "all".equals(value) || value.startsWith("digits");
                                            break;
                                        }
                                        if ("text-decoration".equals(property)) {
                                            if ("underline".equals(value)) {
                                                style.underline = 1;
                                            }
                                            break;
                                        }
                                        if ("font-family".equals(property)) {
                                            style.fontFamily = util.MiscUtils.toLowerCase(value);
                                            break;
                                        }
                                        if ("font-weight".equals(property)) {
                                            if ("bold".equals(value)) {
                                                style.bold = 1;
                                            }
                                            break;
                                        }
                                        if ("font-style".equals(property)) {
                                            if ("italic".equals(value)) {
                                                style.italic = 1;
                                            }
                                            break;
                                        }
                                        // The value is lower-cased and must match
                                        // FONT_SIZE_PATTERN; group 2 gives the unit (px 1, em 2, %
                                        // 3) and group 1 the number, and a value that does not
                                        // match only logs a warning.
                                        if ("font-size".equals(property)) {
                                            Matcher matcher = webvtt.CssParser.FONT_SIZE_PATTERN.matcher(util.MiscUtils.toLowerCase(value));
                                            if (!matcher.matches()) {
                                                common.AssertUtils.warn("WebvttCssParser", "Invalid font-size: '" + value + "'.");
                                                break;
                                            }
                                            String unit = matcher.group(2);
                                            unit.getClass();
                                            switch (unit) {
                                                case "%":
                                                    style.fontSizeUnit = 3;
                                                    break;
                                                case "em":
                                                    style.fontSizeUnit = 2;
                                                    break;
                                                case "px":
                                                    style.fontSizeUnit = 1;
                                                    break;
                                                default:
                                                    throw new IllegalStateException();
                                            }
                                            String size = matcher.group(1);
                                            size.getClass();
                                            style.fontSize = Float.parseFloat(size);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    // A rule is kept only if its declarations ended at "}"; a rule cut off by the
                    // end of input is dropped.
                    if ("}".equals(token)) {
                        blockStyles.add(style);
                    }
                }
                // Styles from every block accumulate and are passed to each later cue.
                styles.addAll(blockStyles);
                continue;
            }
            // A cue starts either with its timing line or with an identifier line followed by the
            // timing line, the identifier being trimmed; when neither of the first two lines
            // matches CUE_HEADER_PATTERN, both are consumed and no cue is added.
            if (blockType == 3) {
                Pattern headerPattern = webvtt.CueReader.CUE_HEADER_PATTERN;
                Charset charset = charsets.TextEncodings.DEFAULT;
                String line = reader.readLine(charset);
                webvtt.CueInfo cue;
                if (line == null) {
                    cue = null;
                } else {
                    Pattern pattern = webvtt.CueReader.CUE_HEADER_PATTERN;
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.matches()) {
                        cue = webvtt.CueReader.parseCue(null, matcher, reader, styles);
                    } else {
                        cue = null;
                        String nextLine = reader.readLine(charset);
                        if (nextLine != null) {
                            Matcher nextMatcher = pattern.matcher(nextLine);
                            if (nextMatcher.matches()) {
                                cue = webvtt.CueReader.parseCue(line.trim(), nextMatcher, reader, styles);
                            }
                        }
                    }
                }
                if (cue != null) {
                    cueList.add(cue);
                }
            }
        }
        // cueTimes holds start/end pairs in cue order and sortedTimes a sorted copy; cues of 1–3
        // and 2–4 (in µs) give [1, 3, 2, 4] and [1, 2, 3, 4].
        timeline.CueTimeline result = new timeline.CueTimeline();
        result.cues = Collections.unmodifiableList(new ArrayList<>(cueList));
        result.cueTimes = new long[cueList.size() * 2];
        for (int index = 0; index < cueList.size(); index++) {
            webvtt.CueInfo cue = (webvtt.CueInfo) cueList.get(index);
            int slot = index * 2;
            long[] times = (long[]) result.cueTimes;
            times[slot] = cue.startTimeUs;
            times[slot + 1] = cue.endTimeUs;
        }
        long[] times = (long[]) result.cueTimes;
        long[] sorted = Arrays.copyOf(times, times.length);
        result.sortedTimes = sorted;
        Arrays.sort(sorted);
        Conversions.deliverCues(result, options, output);
    }

    /**
     * Looks up the 5-byte index entry of a block. Entries come 128 to an index block of 640 bytes
     * starting at indexStart; each index block is read once through the FileChannel and then
     * served from the BlockCache. Example: block 300 lies in index block 2, read from indexStart +
     * 1280, at byte 44 × 5 = 220 within it.
     */
    public long readIndexEntry(mapfile.SubFileParams params, long blockNumber) throws IOException {
        if (blockNumber >= params.blockCount) {
            throw new IOException(TextJoiner.concat("invalid block number: ", blockNumber));
        }
        long indexBlock = blockNumber / 128L;
        mapindex.IndexKey cacheKey = new mapindex.IndexKey(params, indexBlock);
        byte[] block = (byte[]) ((cache.BlockCache) store).get(cacheKey);
        if (block == null) {
            long blockOffset = indexBlock * 640L + params.indexStart;
            // The last index block can be shorter than 640 bytes, so the read stops at indexEnd.
            int size = Math.min(640, (int) (params.indexEnd - blockOffset));
            block = new byte[size];
            ByteBuffer buffer = ByteBuffer.wrap(block, 0, size);
            // Position and read happen under a lock on the channel so concurrent lookups cannot
            // move each other's file position between the two calls.
            synchronized ((FileChannel) holder) {
                ((FileChannel) holder).position(blockOffset);
                if (((FileChannel) holder).read(buffer) != size) {
                    throw new IOException("could not read index block with size: " + size);
                }
            }
            ((cache.BlockCache) store).put(cacheKey, block);
        }
        // Each index entry is a 5-byte big-endian value.
        int entryOffset = (int) (blockNumber % 128L * 5L);
        return (block[entryOffset] & 0xffL) << 32 | (block[entryOffset + 1] & 0xffL) << 24 | (block[entryOffset + 2] & 0xffL) << 16
                | (block[entryOffset + 3] & 0xffL) << 8 | 0xffL & block[entryOffset + 4];
    }

    /**
     * Closes count slots at start: later entries move left, the freed tail fills with -1, spans
     * inside [start, start + count) are removed and later spans move back by count. Example: spans
     * at 2, 4 and 7 with start 3 and count 2 become 2 and 5, the one at 4 removed.
     */
    public void offsetForRemoval(int start, int count) {
        int[] data = (int[]) this.store;
        if (data != null && start < data.length) {
            int end = start + count;
            ensureSize(end);
            int[] grown = (int[]) this.store;
            System.arraycopy(grown, end, grown, start, grown.length - start - count);
            int[] shifted = (int[]) this.store;
            Arrays.fill(shifted, shifted.length - count, shifted.length, -1);
            List items = (ArrayList) this.holder;
            if (items != null) {
                // Walks backwards so removing an element does not shift the indices still to be
                // visited.
                for (int index = items.size() - 1; index >= 0; index--) {
                    SpanEntry item = (SpanEntry) ((ArrayList) this.holder).get(index);
                    int position = item.position;
                    if (position >= start) {
                        if (position < end) {
                            ((ArrayList) this.holder).remove(index);
                        } else {
                            item.position = position - count;
                        }
                    }
                }
            }
        }
    }

    @Override
    public SimpleType upperBoundIfFlexible(typemodel.TypeMarker type) {
        checks.NullChecks.checkParameter("<this>", type);
        types.FlexibleType flexible = typecheck.TypeOps.asFlexibleType(type);
        if (flexible != null) {
            SimpleType bound = typecheck.TypeOps.upperBoundOf(flexible);
            if (bound != null) {
                return bound;
            }
        }
        SimpleType simple = typecheck.TypeOps.asSimpleType(type);
        checks.NullChecks.checkNotNull(simple);
        return simple;
    }

    /**
     * Same rules as getDoubleSetting: trimmed text, missing or blank text gives the default, and
     * text parseInt rejects, such as "7.5", gives the default with a warning.
     */
    public int getIntSetting(int defaultValue, String key) {
        try {
            String value = ((PaiesqueDbManager) store).getSetting(key);
            if (value != null) {
                String trimmed = value.trim();
                if (!trimmed.isEmpty()) {
                    try {
                        return Integer.parseInt(trimmed);
                    } catch (NumberFormatException e) {
                        AppLogger.warn("SettingsManager", "Invalid integer format for setting " + key + ": " + trimmed);
                        return defaultValue;
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.exception("SettingsManager", "Error reading int setting: ".concat(key), e);
        }
        return defaultValue;
    }

    /**
     * Unregisters the listener requestLocationUpdates created for this callback and removes the
     * mapping; a callback never registered, or a call before any request created the map, does
     * nothing.
     */
    public void removeLocationUpdates(LocationEngineCallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback == null");
        }
        LocationSource source = (LocationSource) this.store;
        ConcurrentHashMap callbackListeners = (ConcurrentHashMap) this.holder;
        LocationListener listener = (LocationListener) (callbackListeners != null ? callbackListeners.remove(callback) : null);
        if (listener != null) {
            ((LocationManager) source.locationManager).removeUpdates(listener);
        }
    }

    @Override
    public types.FlexibleType asFlexibleType(typemodel.TypeMarker type) {
        return typecheck.TypeOps.asFlexibleType(type);
    }

    @Override
    public boolean isNewCapturedType(typemodel.CapturedMarker type) {
        return type instanceof captured.CapturedType;
    }

    /**
     * Clamped to 14..84 days with default 28, so a stored 100 reads as 84.
     */
    public synchronized int getIntensityPeriodDays() {
        return Math.max(14, Math.min(84, getIntSetting(28, "intensity_period_days")));
    }

    /**
     * Keeps one CallbackListener per callback in holder's map, created on the first request and
     * reused after, so removeLocationUpdates can find it. Updates come from the best enabled
     * provider for the criteria below, or from "passive" when none qualifies, at most every 1000
     * ms with no distance filter, delivered on the given looper or the main looper when it is
     * null.
     */
    public void requestLocationUpdates(LocationEngineRequest request, LocationEngineCallback callback, Looper looper) {
        if (callback == null) {
            throw new NullPointerException("callback == null");
        }
        LocationSource source = (LocationSource) this.store;
        if ((ConcurrentHashMap) holder == null) {
            holder = new ConcurrentHashMap<>();
        }
        Object wrapper = ((ConcurrentHashMap) holder).get(callback);
        if (wrapper == null) {
            wrapper = new location.CallbackListener(callback);
        }
        ((ConcurrentHashMap) holder).put(callback, wrapper);
        Looper targetLooper = looper == null ? Looper.getMainLooper() : looper;
        LocationListener listener = (LocationListener) wrapper;
        LocationManager manager = (LocationManager) source.locationManager;
        Criteria criteria = new Criteria();
        // Criteria values 1 and 3 are ACCURACY_FINE and POWER_HIGH; only enabled providers are
        // considered because getBestProvider is called with true.
        criteria.setAccuracy(1);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(3);
        String bestProvider = manager.getBestProvider(criteria, true);
        String provider = bestProvider == null ? "passive" : bestProvider;
        source.currentProvider = provider;
        ((LocationManager) source.locationManager).requestLocationUpdates(provider, 1000L, 0.0F, listener, targetLooper);
        // GPS fixes are supplemented with network updates
        if (((String) source.currentProvider).equals("gps")) {
            try {
                ((LocationManager) source.locationManager).requestLocationUpdates("network", 1000L, 0.0F, listener, targetLooper);
                return;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    @Override
    public void init(common.TimeAdjuster adjuster, extractor.OutputSink output, TrackIds trackIds) {}

    @Override
    public void inspectType(typemodel.SimpleTypeMarker type) {
        typecheck.TypeOps.inspectType(type);
    }

    /**
     * Every stored value other than "period" normalizes to "week", so unexpected text reads as the
     * default.
     */
    public synchronized String getIntensityTargetWindow() {
        return "period".equals(getStringSetting("intensity_target_window", "week")) ? "period" : "week";
    }

    /**
     * Clears the stored RHR and HRV timestamps so those values are recalculated; without a
     * timestamp repository it only logs an error.
     */
    public void resetRhrHrvTimestamps() {
        DataManager timestampRepository = ((PaiesqueDbManager) store).getTimestampRepository();
        if (timestampRepository == null) {
            AppLogger.error("SettingsManager", "Cannot reset RHR/HRV timestamps - repository not available");
            return;
        }
        timestampRepository.resetByType("rhr");
        timestampRepository.resetByType("hrv");
        AppLogger.debug("SettingsManager", "Reset all RHR/HRV timestamps due to sleep settings change");
    }

    @Override
    public void consume(common.ByteReader section) {
        TransportStreamExtractor tsExtractor = (TransportStreamExtractor) this.holder;
        SparseArray readers = tsExtractor.readers;
        bits.BitReader bitReader = (bits.BitReader) this.store;
        if (section.readUnsignedByte() != 0 || (section.readUnsignedByte() & 0x80) == 0) {
            return;
        }
        section.skipBytes(6);
        // Counts whole 4-byte entries; leftover bytes fewer than 4 are not read.
        int programCount = section.bytesLeft() / 4;
        for (int index = 0; index < programCount; index++) {
            section.readBytes(bitReader.data, 0, 4);
            bitReader.setPosition(0);
            int programNumber = bitReader.readBits(16);
            bitReader.skipBits(3);
            if (programNumber == 0) {
                bitReader.skipBits(13);
            } else {
                int pid = bitReader.readBits(13);
                if (readers.get(pid) == null) {
                    readers.put(pid, new SectionWrapper(new tsreader.ProgramMapReader(tsExtractor, pid)));
                    tsExtractor.pmtCount++;
                }
            }
        }
        readers.remove(0);
    }

    @Override
    public boolean isIntegerLiteralConstructor(typemodel.ConstructorMarker constructor) {
        return typecheck.TypeOps.isIntegerLiteralConstructor(constructor);
    }

    /**
     * Clamped to 7..14 days with default 7.
     */
    public synchronized int getIntensityWeekDays() {
        return Math.max(7, Math.min(14, getIntSetting(7, "intensity_week_days")));
    }

    /**
     * Only banister b is reset, to the gender default; setBanisterB writes nothing and skips the
     * TRIMP reset when that value is already in effect.
     */
    public synchronized void resetMethodParameters() {
        setBanisterB(getBanisterDefault());
        AppLogger.debug("SettingsManager", "Reset method parameters to fitness-based defaults (PAI, iTRIMP b unchanged; Cheng \u03b2 is deprecated and has no setter)");
    }

    @Override
    public void onLoadCompleted(int windowIndex, media.PeriodId periodId, media.LoadEventInfo loadInfo, LoadData loadData) {
        Pair pair = resolvePeriod(windowIndex, periodId);
        if (pair != null) {
            ((common.EventPoster) ((PlaylistSources) holder).eventHandler).post(new playback.ForwardLoadEvent(this, pair, loadInfo, loadData, 1));
        }
    }

    @Override
    public boolean isStubType(typemodel.TypeMarker type) {
        checks.NullChecks.checkParameter("$receiver", type);
        return type instanceof stubs.StubType;
    }

    /**
     * Normalized through ZoneFormatter on read as well as on write, default "piecewise".
     */
    public synchronized String getLactateModel() {
        return ZoneFormatter.normalizeModel(getStringSetting("lactate_model", "piecewise"));
    }

    /**
     * Clears the stored TRIMP timestamps so TRIMP values are recalculated; without a timestamp
     * repository it only logs an error.
     */
    public void resetTrimpTimestamps() {
        DataManager timestampRepository = ((PaiesqueDbManager) store).getTimestampRepository();
        if (timestampRepository == null) {
            AppLogger.error("SettingsManager", "Cannot reset TRIMP timestamps - repository not available");
        } else {
            timestampRepository.resetByType("trimp");
            AppLogger.debug("SettingsManager", "Reset all TRIMP timestamps due to settings change");
        }
    }

    @Override
    public types.NotNullType asNotNullType(typemodel.SimpleTypeMarker type) {
        return typecheck.TypeOps.asNotNullType(type);
    }

    @Override
    public boolean isAnyConstructor(typemodel.ConstructorMarker constructor) {
        return typecheck.TypeOps.isAnyConstructor(constructor);
    }

    /**
     * Returns null both when no row has the key and when its long_value is NULL; the cursor and
     * the pooled query are released in finally even if reading fails.
     */
    public Long getPreferenceLong(String key) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT long_value FROM Preference where `key`=?", 1);
        query.bindString(1, key);
        WorkDatabase database = (WorkDatabase) this.store;
        database.assertNotSuspendingTransaction();
        Cursor cursor = database.query(query);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? Long.valueOf(cursor.getLong(0)) : null;
        } finally {
            cursor.close();
            query.release();
        }
    }

    /**
     * Age is stored without a clamp; a change resets TRIMP timestamps because the default HRmax
     * estimate is derived from age.
     */
    public synchronized void setAge(int age) {
        if (age == getAge()) {
            return;
        }
        putIntSetting(age, "global_age", "global");
        resetTrimpTimestamps();
    }

    @Override
    public boolean isDenotable(typemodel.ConstructorMarker constructor) {
        return typecheck.TypeOps.isDenotable(constructor);
    }

    @Override
    public boolean isMarkedNullable(typemodel.SimpleTypeMarker type) {
        return typecheck.TypeOps.isMarkedNullable(type);
    }

    /**
     * Returns the stored HRmax, with an age- and gender-based estimate as the default, both
     * clamped to 120..210 bpm. Example: age 40 with nothing stored gives round(209.273 − 32.16) =
     * 177 for "female" and round(208.609 − 28.64) = 180 otherwise.
     */
    public synchronized int getHrMaxManualValue() {
        int age = getAge();
        // Default is the age-based estimate for the selected gender
        return Math.max(120,
                Math.min(210,
                getIntSetting(Math.max(120,
                Math.min(210,
                (int) ("female".equals(getGender()) ? Math.round(209.273 - age * 0.804) : Math.round(208.609 - age * 0.716)))),
                "global_hrmax_manual_value")));
    }

    /**
     * Compares against the clamped read but stores the value unclamped; getBanisterB applies the
     * 1.5..2.5 clamp again on every read.
     */
    public synchronized void setBanisterB(double value) {
        if (Double.compare(value, getBanisterB()) == 0) {
            return;
        }
        putDoubleSetting("banister_b", value, "banister");
        resetTrimpTimestamps();
    }

    @Override
    public boolean isIntegerLiteralType(typemodel.SimpleTypeMarker type) {
        checks.NullChecks.checkParameter("<this>", type);
        return typecheck.TypeOps.isIntegerLiteralConstructor(typecheck.TypeOps.constructorOf(type));
    }

    @Override
    public UnwrappedType createFlexibleType(typemodel.SimpleTypeMarker lower, typemodel.SimpleTypeMarker upper) {
        return typecheck.TypeOps.createFlexibleType(this, lower, upper);
    }

    public synchronized double getManualLactateMax() {
        return getDoubleSetting(10.0, "manual_lactate_max");
    }

    /**
     * Argument order is key, category, value, unlike putDoubleSetting and putStringSetting, which
     * take the value before the category.
     */
    public void putBooleanSetting(String key, String category, boolean value) {
        ((PaiesqueDbManager) store).saveSetting(key, String.valueOf(value), "boolean", category);
    }

    @Override
    public boolean isIntersectionConstructor(typemodel.ConstructorMarker constructor) {
        return typecheck.TypeOps.isIntersectionConstructor(constructor);
    }

    @Override
    public void probeFlexible(typemodel.TypeMarker type) {
        checks.NullChecks.checkParameter("<this>", type);
        typecheck.TypeOps.asFlexibleType(type);
    }

    public synchronized double getManualLactateRest() {
        return getDoubleSetting(1.0, "manual_lactate_rest");
    }

    public void putGeneralBoolean(String key, boolean value) {
        putBooleanSetting(key, "general", value);
    }

    /** putGeneralBoolean under the name the analysis map settings call it by. */
    public void putBoolean(String key, boolean value) {
        putGeneralBoolean(key, value);
    }

    /** getIntSetting under the name the sharing settings call it by (default first). */
    public int getInt(int defaultValue, String key) {
        return getIntSetting(defaultValue, key);
    }

    @Override
    public Set possibleIntegerTypes(typemodel.SimpleTypeMarker type) {
        return typecheck.TypeOps.possibleIntegerTypes(this, type);
    }

    @Override
    public TypeProjection projectionOf(captured.CapturedTypeConstructor constructor) {
        return typecheck.TypeOps.projectionOf(constructor);
    }

    public synchronized double getManualLactateVt1() {
        return getDoubleSetting(2.0, "manual_lactate_vt1");
    }

    /**
     * Saved under the "float" type tag as the double's decimal text, so 2.5 is stored as "2.5".
     */
    public void putDoubleSetting(String key, double value, String category) {
        ((PaiesqueDbManager) store).saveSetting(key, String.valueOf(value), "float", category);
    }

    @Override
    public boolean isFinalClassConstructor(typemodel.ConstructorMarker constructor) {
        return typecheck.TypeOps.isFinalClassConstructor(constructor);
    }

    @Override
    public void onLoadCanceled(int windowIndex, media.PeriodId periodId, media.LoadEventInfo loadInfo, LoadData loadData) {
        // Same translation as onLoadStarted, posted with code 2.
        Pair pair = resolvePeriod(windowIndex, periodId);
        if (pair != null) {
            ((common.EventPoster) ((PlaylistSources) holder).eventHandler).post(new playback.ForwardLoadEvent(this, pair, loadInfo, loadData, 2));
        }
    }

    public synchronized double getManualLactateVt2() {
        return getDoubleSetting(4.0, "manual_lactate_vt2");
    }

    public synchronized void markFirstRunComplete() {
        putBooleanSetting("first_run_complete", "general", true);
        AppLogger.debug("SettingsManager", "First-run marked as complete");
    }

    @Override
    public SimpleType captureArguments(typemodel.SimpleTypeMarker type, typemodel.CaptureMarker capture) {
        return typecheck.TypeOps.captureArguments(type, capture);
    }

    @Override
    public TypeConstructor typeConstructorOf(typemodel.TypeMarker type) {
        checks.NullChecks.checkParameter("<this>", type);
        SimpleType simple = typecheck.TypeOps.asSimpleType(type);
        return typecheck.TypeOps.constructorOf(simple == null ? lowerBoundIfFlexible(type) : simple);
    }

    public synchronized int getManualVt1() {
        return getIntSetting(0, "manual_vt1");
    }

    public synchronized void setFitness(int fitness) {
        if (fitness == getFitness()) {
            return;
        }
        putIntSetting(fitness, "global_fitness", "global");
        resetTrimpTimestamps();
    }

    @Override
    public boolean isSingleClassifierType(typemodel.SimpleTypeMarker type) {
        return typecheck.TypeOps.isSingleClassifierType(type);
    }

    @Override
    public SimpleType lowerBoundIfFlexible(typemodel.TypeMarker type) {
        checks.NullChecks.checkParameter("<this>", type);
        types.FlexibleType flexible = typecheck.TypeOps.asFlexibleType(type);
        if (flexible != null) {
            SimpleType bound = typecheck.TypeOps.lowerBoundOf(flexible);
            if (bound != null) {
                return bound;
            }
        }
        SimpleType simple = typecheck.TypeOps.asSimpleType(type);
        checks.NullChecks.checkNotNull(simple);
        return simple;
    }

    public synchronized int getManualVt2() {
        return getIntSetting(0, "manual_vt2");
    }

    /**
     * Objects.equals allows a null gender to be compared; a change resets TRIMP timestamps because
     * the Banister default and the HRmax estimate are derived from gender.
     */
    public synchronized void setGender(String gender) {
        if (Objects.equals(gender, getGender())) {
            return;
        }
        putStringSetting("global_gender", gender, "global");
        resetTrimpTimestamps();
    }

    @Override
    public void inspectArguments(typemodel.SimpleTypeMarker type) {
        typecheck.TypeOps.inspectArguments(type);
    }

    @Override
    public typemodel.ArgumentListMarker argumentsOf(typemodel.SimpleTypeMarker type) {
        return typecheck.TypeOps.argumentsOf(type);
    }

    /**
     * Clamped on read to 35..85 bpm with default 60.
     */
    public synchronized int getRestingHeartRate() {
        return Math.max(35, Math.min(85, getIntSetting(60, "resting_heart_rate")));
    }

    public synchronized void setHrMaxMode(String mode) {
        if (Objects.equals(mode, getHrMaxMode())) {
            return;
        }
        putStringSetting("global_hrmax_mode", mode, "global");
        resetTrimpTimestamps();
    }

    @Override
    public typecheck.TypeSubstitution substitutionFor(typemodel.SimpleTypeMarker type) {
        return typecheck.TypeOps.substitutionFor(this, type);
    }

    @Override
    public types.DynamicType asDynamicType(typemodel.TypeMarker type) {
        return typecheck.TypeOps.asDynamicType(type);
    }

    /**
     * Finds the device by its resolved display name through the RecordStore in holder. An existing
     * row only gets its non-blank manufacturer, model and package name and a non-zero type
     * written, so blank input never erases stored details; a new row stores missing text as empty
     * strings and the type as given. insertOrThrow throws when the insert fails instead of
     * returning -1.
     */
    public long getOrCreateDevice(String name, String manufacturer, String model, String packageName, int type) {
        RecordStore records = (RecordStore) this.holder;
        SQLiteDatabase database = (SQLiteDatabase) records.store;
        String deviceName = ((DeviceNameResolver) records.holder).resolveDeviceName(name, manufacturer, model, packageName);
        Long existingId = records.findDeviceId(deviceName);
        if (existingId != null) {
            long id = existingId;
            ContentValues values = new ContentValues();
            if (manufacturer != null && !manufacturer.trim().isEmpty()) {
                values.put("MANUFACTURER", manufacturer.trim());
            }
            if (model != null && !model.trim().isEmpty()) {
                values.put("MODEL", model.trim());
            }
            if (packageName != null && !packageName.trim().isEmpty()) {
                values.put("PACKAGE_NAME", packageName.trim());
            }
            if (type != 0) {
                values.put("TYPE", Integer.valueOf(type));
            }
            if (values.size() > 0) {
                database.update("devices", values, "_id = ?", new String[]{String.valueOf(id)});
            }
            return existingId;
        }
        ContentValues values = new ContentValues();
        values.put("NAME", deviceName);
        values.put("MANUFACTURER", manufacturer != null ? manufacturer.trim() : "");
        values.put("MODEL", model != null ? model.trim() : "");
        values.put("PACKAGE_NAME", packageName != null ? packageName.trim() : "");
        values.put("TYPE", Integer.valueOf(type));
        long insertedId = database.insertOrThrow("devices", null, values);
        AppLogger.info("DeviceIdentityManager", "Created new device: " + deviceName + " (ID=" + insertedId + ")");
        return insertedId;
    }

    public synchronized void putGeneralInt(int value, String key) {
        putIntSetting(value, key, "general");
    }

    @Override
    public boolean identicalArguments(typemodel.SimpleTypeMarker first, typemodel.SimpleTypeMarker second) {
        return typecheck.TypeOps.identicalArguments(first, second);
    }

    @Override
    public typecheck.CaptureKind captureKindOf(typemodel.CapturedMarker type) {
        return typecheck.TypeOps.captureKindOf(type);
    }

    /**
     * Default 1.0, passed through ValueRounder.round on every read.
     */
    public synchronized double getPaiCalibration() {
        return ValueRounder.round(getDoubleSetting(1.0, "pai_calibration"));
    }

    public void putIntSetting(int value, String key, String category) {
        ((PaiesqueDbManager) store).saveSetting(key, String.valueOf(value), "int", category);
    }

    @Override
    public TypeProjection getArgument(typemodel.TypeMarker type, int index) {
        return typecheck.TypeOps.argumentAt(type, index);
    }

    @Override
    public void onLoadError(int windowIndex, media.PeriodId periodId, media.LoadEventInfo loadInfo, LoadData loadData, IOException error, boolean wasCanceled) {
        // Same translation as onLoadStarted, forwarding the error and the cancel flag in a
        // ForwardLoadError.
        Pair pair = resolvePeriod(windowIndex, periodId);
        if (pair != null) {
            ((common.EventPoster) ((PlaylistSources) holder).eventHandler).post(new ForwardLoadError(this, pair, loadInfo, loadData, error, wasCanceled, 0));
        }
    }

    public synchronized double getPolarizedTargetHigh() {
        return getDoubleSetting(ChartDefaults.DEFAULT_TARGET_HIGH, "polarized_target_high");
    }

    public synchronized void setLactateModel(String model) {
        String normalized = ZoneFormatter.normalizeModel(model);
        if (normalized.equals(getLactateModel())) {
            return;
        }
        putStringSetting("lactate_model", normalized, "lt_trimp");
        resetTrimpTimestamps();
    }

    @Override
    public boolean dependsOnConstructor(TypeParameter parameter, typemodel.ConstructorMarker constructor) {
        return typecheck.TypeOps.dependsOnConstructor(parameter, constructor);
    }

    @Override
    public TypeProjection getArgumentOrNull(typemodel.SimpleTypeMarker type, int index) {
        checks.NullChecks.checkParameter("<this>", type);
        if (index >= 0 && index < typecheck.TypeOps.argumentCount(type)) {
            return typecheck.TypeOps.argumentAt(type, index);
        }
        return null;
    }

    public synchronized double getPolarizedTargetLow() {
        return getDoubleSetting(ChartDefaults.DEFAULT_TARGET_LOW, "polarized_target_low");
    }

    /**
     * Enabling the 7-day layer also switches the TRIMP layer off; disabling it leaves the TRIMP
     * layer as it is.
     */
    public synchronized void setLayer7Day(boolean enabled) {
        putBooleanSetting("layer_7day", "general", enabled);
        if (enabled) {
            putBooleanSetting("layer_trimp", "general", false);
        }
    }

    @Override
    public UnwrappedType intersectTypes(ArrayList typeList) {
        int size = typeList.size();
        if (size == 0) {
            throw new IllegalStateException("Expected some types");
        }
        if (size != 1) {
            ArrayList lowerBounds = new ArrayList<>(collections.IterableUtils.sizeHint(typeList));
            int hasError = 0;
            int hasFlexible = 0;
            for (UnwrappedType type : (ArrayList<UnwrappedType>) typeList) {
                // hasError becomes 1 at the first error type and then stays 1.
                if (hasError == 0 && !types.TypeUtils.isErrorType(type)) {
                    hasError = 0;
                } else {
                    hasError = 1;
                }
                SimpleType simple;
                if (type instanceof SimpleType) {
                    simple = (SimpleType) type;
                } else {
                    if (!(type instanceof types.FlexibleType)) {
                        // Only simple and flexible types are expected here; any other unwrapped
                        // type throws.
                        throw new kotlin.NoWhenBranchMatchedException();
                    }
                    simple = ((types.FlexibleType) type).lowerBound;
                    hasFlexible = 1;
                }
                lowerBounds.add(simple);
            }
            if (hasError != 0) {
                return errors.ErrorTypes.createError(errors.ErrorTypeKind.INTERSECTION_OF_ERROR_TYPES, typeList.toString());
            }
            typecheck.IntersectionBuilder builder = typecheck.IntersectionBuilder.INSTANCE;
            if (hasFlexible == 0) {
                return builder.intersect(lowerBounds);
            }
            ArrayList upperBounds = new ArrayList<>(collections.IterableUtils.sizeHint(typeList));
            for (UnwrappedType type : (ArrayList<UnwrappedType>) typeList) {
                upperBounds.add(types.TypeUtils.upperIfFlexible(type));
            }
            return types.FlexibleTypes.create(builder.intersect(lowerBounds), builder.intersect(upperBounds));
        }
        return (UnwrappedType) collections.ListUtils.single(typeList);
    }

    @Override
    public typemodel.CapturedMarker asCapturedType(typemodel.SimpleTypeMarker type) {
        return typecheck.TypeOps.asCapturedType(this, type);
    }

    public synchronized double getPolarizedTargetModerate() {
        return getDoubleSetting(ChartDefaults.DEFAULT_TARGET_MODERATE, "polarized_target_moderate");
    }

    public synchronized void setLayerHrvDaily(boolean enabled) {
        putBooleanSetting("layer_hrv_daily", "general", enabled);
    }

    @Override
    public boolean isNothingConstructor(typemodel.ConstructorMarker constructor) {
        return typecheck.TypeOps.isNothingConstructor(constructor);
    }

    @Override
    public SimpleType lowerBound(types.FlexibleType type) {
        return typecheck.TypeOps.lowerBoundOf(type);
    }

    public int getGpsAccuracyThreshold() {
        return getIntSetting(50, "recording_gps_accuracy_threshold_meters");
    }

    public synchronized void setLayerHrvTrends(boolean enabled) {
        putBooleanSetting("layer_hrv_trends", "general", enabled);
    }

    @Override
    public void onFormatChanged(int windowIndex, media.PeriodId periodId, LoadData loadData) {
        Pair pair = resolvePeriod(windowIndex, periodId);
        if (pair != null) {
            ((common.EventPoster) ((PlaylistSources) holder).eventHandler).post(new playback.ForwardLoadEvent(this, pair, null, loadData, 3));
        }
    }

    /**
     * Registers the listener in a two-level map from key to subKey to a set, creating each level
     * on first use; adding the same listener twice keeps one entry because the innermost level is
     * a HashSet.
     */
    public void addListener(keys.ListenerKey key, keys.ListenerKey subKey, listeners.ChangeListener listener) {
        HashMap map = (HashMap) this.store;
        if (!map.containsKey(key)) {
            map.put(key, new HashMap<>());
        }
        if (!((Map) map.get(key)).containsKey(subKey)) {
            ((Map) map.get(key)).put(subKey, new HashSet<>());
        }
        ((Set) ((Map) map.get(key)).get(subKey)).add(listener);
    }

    public int getSampleInterval() {
        return getIntSetting(5, "recording_sample_interval_seconds");
    }

    public synchronized void setLayerRhrDaily(boolean enabled) {
        putBooleanSetting("layer_rhr_daily", "general", enabled);
    }

    @Override
    public String toString() {
        // Kind 22 prints the nine weights of the Variable in store followed by the variable
        // itself; with no variable held the output is "[ ] null".
        switch (kind) {
            case 22:
                {
                    solver.Variable variable = (solver.Variable) this.store;
                    String text = "[ ";
                    if (variable != null) {
                        for (int index = 0; index < 9; index++) {
                            text = text + ((solver.Variable) this.store).weights[index] + " ";
                        }
                    }
                    return bits.StringConcat.builderOf(text, "] ").append((solver.Variable) this.store).toString();
                }
            default:
                return super.toString();
        }
    }

    @Override
    public typemodel.TypeMarker normalizeType(typemodel.TypeMarker type) {
        return typecheck.TypeOps.normalizeType(this, type);
    }

    public synchronized String getRecoveryDataSource() {
        return getStringSetting("recovery_data_source", "always_all");
    }

    public synchronized void setLayerRhrTrends(boolean enabled) {
        putBooleanSetting("layer_rhr_trends", "general", enabled);
    }

    @Override
    public Collection supertypes(typemodel.ConstructorMarker constructor) {
        return typecheck.TypeOps.supertypesOf(constructor);
    }

    /**
     * Creates a child document under the tree document stored in holder; any failure, including a
     * null URI from the provider, yields null instead of throwing.
     */
    public SettingsStore createDocument(String mimeType, String displayName) {
        Context context = (ContextWrapper) this.store;
        Uri parent = (Uri) this.holder;
        SettingsStore result = null;
        Uri uri = null;
        try {
            uri = DocumentsContract.createDocument(context.getContentResolver(), parent, mimeType, displayName);
        } catch (Exception e) {
        }
        return uri != null ? new SettingsStore(context, 25, uri) : result;
    }

    public synchronized int getRhrHrvAcuteWindow() {
        return getIntSetting(7, "rhr_hrv_acute_window");
    }

    /**
     * Clamps to 120..210 bpm and compares with the effective value, so storing the current age
     * estimate while nothing is stored writes nothing.
     */
    public synchronized void setHrMaxManualValue(int value) {
        int clamped = Math.max(120, Math.min(210, value));
        if (clamped == getHrMaxManualValue()) {
            return;
        }
        putIntSetting(clamped, "global_hrmax_manual_value", "global");
        resetTrimpTimestamps();
    }

    @Override
    public UnwrappedType capturedLowerType(typemodel.CapturedMarker type) {
        return typecheck.TypeOps.capturedLowerType(type);
    }

    /**
     * Decodes the first length characters of hex, two per byte with the high nibble first, through
     * the table in holder. An odd length throws IOException, and a character whose table entry is
     * -1 makes value negative and throws; for example length 4 gives 2 bytes.
     */
    public byte[] decodeHex(int length, String hex) {
        try {
            byte[] decodeTable = (byte[]) this.holder;
            // length must lie between 0 and hex.length().
            if (length < 0 || hex.length() - length < 0) {
                throw new IndexOutOfBoundsException("invalid offset and/or length specified");
            }
            if ((length & 1) != 0) {
                throw new IOException("a hexadecimal encoding must have an even number of characters");
            }
            int byteCount = length >>> 1;
            byte[] out = new byte[byteCount];
            int charIndex = 0;
            for (int index = 0; index < byteCount; index++) {
                int nextIndex = charIndex + 1;
                byte high = decodeTable[hex.charAt(charIndex)];
                charIndex += 2;
                int value = decodeTable[hex.charAt(nextIndex)] | high << 4;
                if (value < 0) {
                    throw new IOException("invalid characters encountered in Hex string");
                }
                out[index] = (byte) value;
            }
            return out;
        } catch (Throwable thrown) {
            // A checked IOException leaves through rethrow unchanged, neither wrapped nor
            // declared.
            throw rethrow(thrown);
        }
    }

    public synchronized int getRhrHrvChronicWindow() {
        return getIntSetting(28, "rhr_hrv_chronic_window");
    }

    public synchronized void setManualProfileEnabled(boolean enabled) {
        if (enabled == isManualProfileEnabled()) {
            return;
        }
        putBooleanSetting("manual_physiological_profile_enabled", "global", enabled);
        resetTrimpTimestamps();
    }

    @Override
    public boolean isNothingType(typemodel.SimpleTypeMarker type) {
        checks.NullChecks.checkParameter("<this>", type);
        return typecheck.TypeOps.isNothingConstructor(typeConstructorOf(type)) && !typecheck.TypeOps.isNullable(type);
    }

    /**
     * Makes index position valid: a new array gets max(position, 10) + 1 slots, and an existing
     * short array doubles until it exceeds position, so length 10 with position 25 grows to 40;
     * new slots are -1.
     */
    public void ensureSize(int position) {
        int[] data = (int[]) this.store;
        if (data == null) {
            int[] created = new int[Math.max(position, 10) + 1];
            this.store = created;
            Arrays.fill(created, -1);
            return;
        }
        if (position >= data.length) {
            int length;
            for (length = data.length; length <= position; length *= 2) {}
            System.arraycopy(data, 0, this.store = new int[length], 0, data.length);
            int[] grown = (int[]) this.store;
            Arrays.fill(grown, data.length, grown.length, -1);
        }
    }

    public synchronized String getGlobalRhrMode() {
        return getStringSetting("global_rhr_mode", "manual");
    }

    public synchronized void setManualLactateMax(double value) {
        double clamped = Math.max(0.0, Math.min(30.0, value));
        if (Double.compare(clamped, getManualLactateMax()) == 0) {
            return;
        }
        putDoubleSetting("manual_lactate_max", clamped, "global");
        resetTrimpTimestamps();
    }

    @Override
    public TypeParameter parameterAt(typemodel.ConstructorMarker constructor, int index) {
        return typecheck.TypeOps.parameterAt(constructor, index);
    }

    public synchronized int getSleepEndHour() {
        return getIntSetting(6, "sleep_end_time_hour");
    }

    public synchronized void setManualLactateRest(double value) {
        double clamped = Math.max(0.0, Math.min(20.0, value));
        if (Double.compare(clamped, getManualLactateRest()) == 0) {
            return;
        }
        putDoubleSetting("manual_lactate_rest", clamped, "global");
        resetTrimpTimestamps();
    }

    @Override
    public int parameterCount(typemodel.ConstructorMarker constructor) {
        return typecheck.TypeOps.parameterCount(constructor);
    }

    public synchronized int getAcwrAcuteWindow() {
        return getIntSetting(7, "acwr_acute_window");
    }

    public synchronized int getSleepEndMinute() {
        return getIntSetting(0, "sleep_end_time_minute");
    }

    public synchronized void setManualLactateVt1(double value) {
        double clamped = Math.max(0.0, Math.min(20.0, value));
        if (Double.compare(clamped, getManualLactateVt1()) == 0) {
            return;
        }
        putDoubleSetting("manual_lactate_vt1", clamped, "global");
        resetTrimpTimestamps();
    }

    /**
     * Generic form that keeps the two slot values as given under the chosen kind; forDate,
     * fromTreeUri and createDocument use it.
     */
    public SettingsStore(Object first, int kind, Object second) {
        this.kind = kind;
        store = first;
        holder = second;
    }

    /**
     * Kind 11 type-equality context; the substitution map may be null, which areEqualConstructors
     * checks, but the equality axioms are required.
     */
    public SettingsStore(HashMap substitutions, typecheck.EqualityAxioms equalityAxioms) {
        kind = 11;
        checks.NullChecks.checkParameter("equalityAxioms", equalityAxioms);
        this.store = substitutions;
        this.holder = equalityAxioms;
    }

    /**
     * Kind 4 device role: the database in store and a RecordStore over the same database with a
     * DeviceNameResolver in holder, as getOrCreateDevice expects.
     */
    public SettingsStore(SQLiteDatabase database, Context context) {
        kind = 4;
        this.store = database;
        holder = new RecordStore(database, 4, new DeviceNameResolver(context));
    }

    /**
     * Kind 1 location role; holder stays null until requestLocationUpdates creates the callback
     * map.
     */
    public SettingsStore(LocationSource source) {
        kind = 1;
        this.store = source;
    }

    /**
     * Kind 27 records the constructing thread in holder.
     */
    public SettingsStore(Object owner) {
        kind = 27;
        this.store = owner;
        holder = Thread.currentThread();
    }

    /**
     * Kind 0 WorkManager role: the database in store and its Preference DAO in holder.
     */
    public SettingsStore(WorkDatabase database) {
        kind = 0;
        this.store = database;
        holder = new PreferenceDao_Impl(database);
    }

    public SettingsStore(solver.Row row) {
        kind = 22;
        this.holder = row;
    }

    /**
     * Kind 8 map-index role: the channel in holder and a fresh BlockCache in store for
     * readIndexEntry.
     */
    public SettingsStore(FileChannel channel) {
        kind = 8;
        this.holder = channel;
        store = new cache.BlockCache(64);
    }

    /**
     * Kind 14 role for stopWork; both arguments are required.
     */
    public SettingsStore(Processor processor, TaskExecutor workTaskExecutor) {
        kind = 14;
        checks.NullChecks.checkParameter("processor", processor);
        checks.NullChecks.checkParameter("workTaskExecutor", workTaskExecutor);
        this.store = processor;
        this.holder = workTaskExecutor;
    }

    /**
     * Kind 9 settings role: the database manager in store and an empty listener list in holder.
     */
    public SettingsStore(PaiesqueDbManager dbManager) {
        this.kind = 9;
        this.holder = new CopyOnWriteArrayList<>();
        this.store = dbManager;
    }

    /**
     * Allocates the slots by kind: 15 a WebVTT reader and CSS parser, 16 two int arrays of 10, 21
     * an alphabet and its decoding table, 24 a 512-byte stream with a DataOutputStream writing
     * into it, 28 the index map with a counter starting at 0, and any other kind an empty HashMap
     * in store.
     */
    public SettingsStore(int kind) {
        this.kind = kind;
        int index = 0;
        switch (kind) {
            case 15:
                this.store = new common.ByteReader();
                holder = new webvtt.CssParser();
                return;
            case 16:
                this.store = new int[10];
                holder = new int[10];
                return;
            case 21:
                {
                    // Lower-case hex alphabet and its reverse lookup table
                    this.store = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
                    byte[] decodeTable = new byte[128];
                    holder = decodeTable;
                    // Every slot starts at -1 so characters outside the alphabet decode as
                    // invalid; each alphabet byte then maps to its position.
                    for (int position = 0; position < decodeTable.length; position++) {
                        decodeTable[position] = -1;
                    }
                    while (true) {
                        byte[] alphabet = (byte[]) this.store;
                        if (index >= alphabet.length) {
                            break;
                        }
                        decodeTable[alphabet[index]] = (byte) index;
                        index++;
                    }
                    // A few further slots copy the entries of existing ones, so those characters
                    // decode to the same values.
                    decodeTable[65] = decodeTable[97];
                    decodeTable[66] = decodeTable[98];
                    decodeTable[67] = decodeTable[99];
                    decodeTable[68] = decodeTable[100];
                    decodeTable[69] = decodeTable[101];
                    decodeTable[70] = decodeTable[102];
                    return;
                }
            case 24:
                {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
                    this.store = stream;
                    holder = new DataOutputStream(stream);
                    return;
                }
            case 28:
                this.store = new ConcurrentHashMap<>();
                holder = new AtomicInteger(0);
                return;
            default:
                this.store = new HashMap<>();
                return;
        }
    }

    public SettingsStore(Animation animation) {
        kind = 2;
        this.store = animation;
        holder = null;
    }

    /**
     * Kind 2 wraps the animator in a new AnimatorSet held in holder, leaving store null.
     */
    public SettingsStore(Animator animator) {
        kind = 2;
        store = null;
        AnimatorSet set = new AnimatorSet();
        holder = set;
        set.play(animator);
    }

    /**
     * Kind 7 playback role: the playlist sources in holder and the source holder in store, which
     * resolvePeriod reads.
     */
    public SettingsStore(PlaylistSources sources, playback.SourceHolder sourceHolder) {
        kind = 7;
        this.holder = sources;
        this.store = sourceHolder;
    }

    /**
     * Kind 18 holds a 4-byte bit reader, enough for one program association entry at a time.
     */
    public SettingsStore(TransportStreamExtractor tsExtractor) {
        kind = 18;
        this.holder = tsExtractor;
        store = new bits.BitReader(4, new byte[4]);
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown as is while callers can
     * still write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // ===== Names other code calls these settings by =====

    /** The Health Connect checkpoint back to "0", so the next import is a full one (as after a CSV import). */
    public synchronized void resetImportedData() {
        putStringSetting("health_connect_last_sync", "0", "general");
    }

    /** Every TRIMP, RHR and HRV checkpoint reset, so the next calculation rebuilds all derived values. */
    public void resetDerivedData() {
        resetTrimpTimestamps();
        resetRhrHrvTimestamps();
    }

    public synchronized void setStringSetting(String key, String value) {
        putStringSetting(key, value, "general");
    }

    public int getRecordingSampleInterval() {
        return getSampleInterval();
    }

    public synchronized int getAcuteWindowDays() {
        return getRhrHrvAcuteWindow();
    }

    public synchronized int getBaselineWindowDays() {
        return getRhrHrvChronicWindow();
    }

    public synchronized void setSleepTimes(int startHour, int startMinute, int endHour, int endMinute) {
        setSleepWindow(startHour, startMinute, endHour, endMinute);
    }

    public synchronized boolean isPublicLiveSharingEnabled() {
        return isPublicLiveSharing();
    }

    public synchronized void setHrMaxManual(int value) {
        setHrMaxManualValue(value);
    }

    public synchronized void setManualPhysiologicalEnabled(boolean enabled) {
        setManualProfileEnabled(enabled);
    }

    public synchronized void setGlobalGender(String gender) {
        setGender(gender);
    }

    public void putDouble(String key, double value, String category) {
        putDoubleSetting(key, value, category);
    }

    public synchronized void setGlobalFitness(int fitness) {
        setFitness(fitness);
    }

    /** Upper limit of the low zone in bpm: VT1, or 85 % of the threshold, as on the settings charts. */
    public synchronized double getZoneLowerBound() {
        return zoneLimits()[0];
    }

    /** Upper limit of the moderate zone in bpm: VT2, or the threshold from fitness and HRmax. */
    public synchronized double getZoneMiddleBound() {
        return zoneLimits()[1];
    }

    /** Top of the high zone: the maximum heart rate. */
    public synchronized double getZoneUpperBound() {
        return getZoneMaxHr();
    }

    private int[] zoneLimits() {
        // Manual VT1/VT2 count only with the manual profile on; otherwise the threshold is derived
        // from fitness and HRmax, as PaiLoader does.
        boolean manual = isManualProfileEnabled();
        int vt2 = manual ? getEffectiveVt2() : 0;
        // With the profile on but VT2 still 0, the derived threshold from fitness and HRmax is
        // used as well.
        int threshold = vt2 > 0 ? vt2 : app.util.AppUtil.computeBpm(getFitness(), getZoneMaxHr());
        return app.zones.DateUtils2.zoneBounds(manual ? getEffectiveVt1() : 0, vt2, threshold, "female".equals(getGender()));
    }

    /** True when the intensity distribution counts time in zone (volume) rather than load. */
    public synchronized boolean getPolarizedByVolume() {
        // Default true.
        return getBooleanSetting("polarized_by_volume", true);
    }

    /** The sleep window is used for resting values unless the resting heart rate is set by hand. */
    public synchronized boolean getRestWindowEnabled() {
        // Any mode other than exactly "manual" counts as enabled, including an unrecognized
        // string.
        return !"manual".equals(getGlobalRhrMode());
    }

    /** Which nights count in the rest window: "always_all" or "same_as_training". */
    public synchronized String getRestWindowMode() {
        return getRecoveryDataSource();
    }

    /** The recording screens' names for the GPS accuracy gate, general strings and the sharing switch. */
    public int getRecordingGpsAccuracyThreshold() {
        return getGpsAccuracyThreshold();
    }

    /** PerfTrace tag such as "TrainingMetrics_Device_3_Method_2". */
    public static String buildTag(int deviceId, int methodId, String prefix, String infix) {
        // Plain concatenation in the order prefix, deviceId, infix, methodId.
        return prefix + deviceId + infix + methodId;
    }

    public synchronized void putString(String key, String value) {
        putGeneralString(key, value);
    }

    public synchronized void setSharingActive(boolean enabled) {
        setSharingEnabled(enabled);
    }

    // Names the setup wizard reads these settings under.
    public synchronized int getGlobalAge() {
        return getAge();
    }

    /** The maximum heart rate in effect: the stored value, else the estimate from age and gender. */
    public synchronized int getHrMaxCalculated() {
        return getHrMaxManualValue();
    }

    /** The GPS accuracy (m) a recalibration sample must reach; 0 accepts any fix. */
    public int getRecordingMinAccuracy() {
        return getGpsAccuracyThreshold();
    }

    // Names the heart-rate zone screens (SettingsActivity, ui.ZoneAnalysisActivity) read these
    // settings under.
    public synchronized int getRestingHr() {
        return getRestingHeartRate();
    }

    public synchronized int getMaxHr() {
        return getZoneMaxHr();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return getBooleanSetting(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return getStringSetting(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return getIntSetting(defaultValue, key);
    }

    /** The max HR formula the zone screen saved: "standard", "tanaka", "gulati" or "hunt". */
    public synchronized String getFormulaId() {
        return getStringSetting("max_hr_formula", "standard");
    }
}
