/*
 * One class serves many interface roles: the type chosen at construction decides what target
 * holds, and each method casts target to the type its role needs. A method called on an instance
 * whose target has another type throws ClassCastException, so callers must pair each role's
 * methods with the matching constructor. Roles shown include builder steps that return this,
 * class-data lookup, forwarding list updates to a LogAdapter, comparing LogEntry items between an
 * old and a new list, locking a ReentrantLock and logging profile-installer results. The two
 * static helpers at the end use no instance state.
 */
package render;

import android.graphics.Matrix;
import android.graphics.Path;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import androidx.profileinstaller.ProfileInstallReceiver;

import app.core.SettingsStore;
import app.healthconnect.HealthConnectDevice;
import app.log.AppLogger;
import app.log.LogAdapter;
import app.log.LogEntry;

import h9.f0_2;
import h9.i0;
import h9.o0_2;
import h9.o_2;
import h9.t_2;
import h9.u_2;
import h9.w_2;
import h9.z_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import k9.x_2;

import u9.s_2;

import w3.d0_2;

import wa.n_2;

/**
 * Handler whose role is selected by {@link #type}; {@link #target} holds
 * the object that role works on.
 */
public class MultiTypeHandler implements ta.g_2, u3.c_2,
        d0_2, n_2, o0_2,
        t_2 {
    /**
     * Fixed constructors use 7, 13, 16 and 17; the int constructor takes any code, and toString
     * treats 20 specially.
     */
    public final int type;
    /**
     * Not final and public, so the held object can be swapped after construction; every method
     * reads it fresh.
     */
    public Object target;

    public MultiTypeHandler(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    /**
     * Type 7 holds AudioAttributes with content type 0, flags 0 and usage 1; two extra builder
     * calls run only when z1.v_2.a is at least 29 and at least 32.
     */
    public MultiTypeHandler(w1.e_2 attr) {
        this.type = 7;
        android.media.AudioAttributes.Builder builder = new android.media.AudioAttributes.Builder();
        builder.setContentType(0);
        builder.setFlags(0);
        builder.setUsage(1);
        int sdkInt = z1.v_2.a;
        if (sdkInt >= 29) {
            w1.c_2.a(builder, 1);
        }
        if (sdkInt >= 32) {
            w1.d.a(builder, 0);
        }
        target = builder.build();
    }

    public MultiTypeHandler(TextView textView) {
        type = 17;
        target = new z0.h(textView);
    }

    public MultiTypeHandler(EditText editText) {
        this.type = 16;
        this.target = new z0.a_2(editText);
    }

    /**
     * Type 13 holds a pool with no core threads, no practical thread limit, a 60-second idle
     * timeout and a SynchronousQueue, so each task submitted while no thread is idle starts a new
     * thread.
     */
    public MultiTypeHandler(ub.a_2 threadFactory) {
        this.type = 13;
        TimeUnit timeUnit = TimeUnit.SECONDS;
        SynchronousQueue synchronousQueue = new SynchronousQueue();
        this.target = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, timeUnit, synchronousQueue, threadFactory);
    }

    /**
     * Any code without a case, including 7, 13, 16 and 17, gets a Matrix; for example new
     * MultiTypeHandler(3) holds a Matrix and type 2 leaves target null.
     */
    public MultiTypeHandler(int i) {
        this.type = i;
        switch (i) {
            case 1:
                this.target = new Path();
                return;
            case 2:
                return;
            case 4:
                // The value passed to s8.i.e is not used again; target is built from wb.c_2.i_2
                // only.
                s8.i.e("timeUnit", TimeUnit.MINUTES);
                this.target = new xb.k_2(wb.c_2.i_2);
                return;
            case 6:
                this.target = v7.a_2.e;
                return;
            case 8:
                this.target = new d2.j0_2();
                return;
            case 15:
                this.target = new LinkedHashSet();
                return;
            default:
                this.target = new Matrix();
                return;
        }
    }

    /**
     * The t_2 methods are builder steps that change nothing: each returns this, some passing their
     * argument to s8.i.e with a label and others ignoring it, so only build yields a result.
     */
    @Override
    public t_2 p(h9.c_2 kind) {
        s8.i.e("kind", kind);
        return this;
    }

    @Override
    public t_2 m(h9.l_2 owner) {
        s8.i.e("owner", owner);
        return this;
    }

    @Override
    public t_2 l(o_2 visibility) {
        s8.i.e("visibility", visibility);
        return this;
    }

    @Override
    public t_2 h(xa.w_2 newType) {
        s8.i.e("type", newType);
        return this;
    }

    @Override
    public t_2 b(ga.g_2 name) {
        s8.i.e("name", name);
        return this;
    }

    @Override
    public t_2 g(z_2 value) {
        return this;
    }

    @Override
    public t_2 t(x_2 parameter) {
        return this;
    }

    @Override
    public t_2 d(List list) {
        return this;
    }

    @Override
    public t_2 u(i9.h annotations) {
        s8.i.e("additionalAnnotations", annotations);
        return this;
    }

    @Override
    public t_2 a() {
        return this;
    }

    @Override
    public t_2 n() {
        return this;
    }

    @Override
    public t_2 i() {
        return this;
    }

    @Override
    public t_2 x() {
        return this;
    }

    @Override
    public t_2 w() {
        return this;
    }

    @Override
    public t_2 v() {
        return this;
    }

    @Override
    public t_2 k() {
        return this;
    }

    /**
     * Valid only when target holds a za.c_2, which no constructor here sets except through the
     * two-argument one.
     */
    @Override
    public u_2 build() {
        return (za.c_2) this.target;
    }

    /**
     * Needs target to be an i0. Candidates for the class's package come from w_2.i; the first
     * ua.c_2 whose o finds class data wins, other candidate types are skipped, and null means none
     * matched.
     */
    @Override
    public ta.f_2 c(ga.b_2 classId) {
        i0 container = (i0) this.target;
        ga.c_2 packageName = classId.g();
        Iterator it = ((ArrayList) w_2.i(container, packageName)).iterator();
        while (it.hasNext()) {
            f0_2 candidate = (f0_2) it.next();
            if (candidate instanceof ua.c_2) {
                ua.c_2 match = (ua.c_2) candidate;
                ta.f_2 classDataFinder = match.o.c(classId);
                if (classDataFinder != null) {
                    return classDataFinder;
                }
            }
        }
        return null;
    }

    /**
     * The four list-update callbacks forward position pairs to the LogAdapter's notify calls.
     */
    @Override
    public void r(int first, int second) {
        ((LogAdapter) this.target).notifyItemRangeInserted(first, second);
    }

    @Override
    public void s(int first, int second) {
        ((LogAdapter) this.target).notifyItemRangeRemoved(first, second);
    }

    /**
     * Unlike the three range calls, second here is the destination position, not an item count.
     */
    @Override
    public void e(int first, int second) {
        ((LogAdapter) this.target).notifyItemMoved(first, second);
    }

    @Override
    public void f(int first, int second) {
        ((LogAdapter) this.target).notifyItemRangeChanged(first, second);
    }

    /**
     * Only type 20 prints its target and the key set of the map that u4.f_2.x returns for it;
     * other types use Object's form.
     */
    @Override
    public String toString() {
        switch (this.type) {
            case 20:
                s_2 value = (s_2) this.target;
                return value + ": " + ((Map) u4.f_2.x(value.o, s_2.s[0])).keySet();
            default:
                return super.toString();
        }
    }

    /**
     * Target must be a d2.j0_2; a false flag only runs getClass, which throws on a null target and
     * changes nothing else.
     */
    public void applyFlag(int position, boolean flag) {
        d2.j0_2 result = (d2.j0_2) this.target;
        if (flag) {
            result.a(position);
            return;
        }
        result.getClass();
    }

    /**
     * Compares item a of the old list with item d of the new list; both null counts as equal, one
     * null throws AssertionError, otherwise LogEntry.equals decides.
     */
    public boolean areItemsEqual(int oldPos, int newPos) {
        w3.c_2 source = (w3.c_2) this.target;
        Object oldItem = source.a.get(oldPos);
        Object newItem = source.d.get(newPos);
        if (oldItem == null || newItem == null) {
            if (oldItem == null && newItem == null) {
                return true;
            }
            throw new AssertionError();
        }
        Object g = source.j.b.g;
        return ((LogEntry) oldItem).equals((LogEntry) newItem);
    }

    /**
     * Unlike areItemsEqual, a single null returns false instead of throwing. Entries match only
     * when timestamp, tag and message all match, so equal time and tag with different messages
     * gives false; a null tag or message in the old entry throws.
     */
    public boolean areContentsSame(int oldPos, int newPos) {
        w3.c_2 source = (w3.c_2) this.target;
        Object oldItem = source.a.get(oldPos);
        Object newItem = source.d.get(newPos);
        if (oldItem == null || newItem == null) {
            return oldItem == null && newItem == null;
        }
        Object g = source.j.b.g;
        LogEntry oldEntry = (LogEntry) oldItem;
        LogEntry newEntry = (LogEntry) newItem;
        if (oldEntry.timestamp != newEntry.timestamp
                || !oldEntry.tag.equals(newEntry.tag)
                || !oldEntry.message.equals(newEntry.message)) {
            return false;
        }
        return true;
    }

    /**
     * Only checks that both positions hold items, throwing AssertionError if either is null.
     */
    public void assertContents(int oldPos, int newPos) {
        w3.c_2 source = (w3.c_2) this.target;
        Object oldItem = source.a.get(oldPos);
        Object newItem = source.d.get(newPos);
        if (oldItem == null || newItem == null) {
            throw new AssertionError();
        }
        Object g = source.j.b.g;
    }

    /**
     * The target must be a ReentrantLock; unlock without a matching lock by the same thread throws
     * IllegalMonitorStateException.
     */
    @Override
    public void lock() {
        ((ReentrantLock) this.target).lock();
    }

    @Override
    public void unlock() {
        ((ReentrantLock) this.target).unlock();
    }

    @Override
    public void o() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * Translates a result code to its name and logs it, then stores the code on the
     * ProfileInstallReceiver target. Codes 6, 7 and 8 log at error level with obj cast to
     * Throwable, so for them obj must be a Throwable or null; 9 and unknown codes log an empty
     * string at debug level. For example q(7, e) logs RESULT_IO_EXCEPTION with e.
     */
    @Override
    public void q(int resultCode, Object obj) {
        String str;
        switch (resultCode) {
            case 1:
                str = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                str = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                str = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                str = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                str = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                str = "RESULT_PARSE_EXCEPTION";
                break;
            case 9:
            default:
                str = "";
                break;
            case 10:
                str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        if (resultCode != 6 && resultCode != 7 && resultCode != 8) {
            Log.d("ProfileInstaller", str);
        } else {
            Log.e("ProfileInstaller", str, (Throwable) obj);
        }
        ((ProfileInstallReceiver) this.target).setResultCode(resultCode);
    }

    /**
     * A missing device yields -1 without calling the store; a non-positive id from the store is
     * logged but still returned, so callers must treat any value of 0 or below as failure.
     */
    public static long getOrCreateDevice(SettingsStore settingsStore, HealthConnectDevice hcDevice, String deviceStoreKey) {
        if (hcDevice == null) {
            AppLogger.warn("HcSampleWriter", "Device not found in map for key: " + deviceStoreKey);
            return -1L;
        }
        long storeDeviceId = settingsStore.getOrCreateDevice(hcDevice.manufacturer, hcDevice.manufacturer, hcDevice.model, hcDevice.packageName, hcDevice.type);
        if (storeDeviceId <= 0) {
            AppLogger.warn("HcSampleWriter", "Could not get/create device for: " + deviceStoreKey);
        }
        return storeDeviceId;
    }

    /**
     * Date parts come from startTime in the device's default zone. The date packs as year*10000 +
     * month*100 + day, so month 3 and day 7 add 307, and the last slot is minutes since midnight,
     * so 14:05 gives 845. Values are boxed in the order start, end, sport type, date, minute.
     */
    public static Object[] buildSampleValues(int sportTypeInt, long startTime, long endTime) {
        java.time.ZonedDateTime zonedDateTime = java.time.Instant.ofEpochMilli(startTime).atZone(java.time.ZoneId.systemDefault());
        int date_YYYYMMDD = (zonedDateTime.getYear() * 10000) + (zonedDateTime.getMonthValue() * 100) + zonedDateTime.getDayOfMonth();
        return new Object[]{Long.valueOf(startTime), Long.valueOf(endTime), Integer.valueOf(sportTypeInt), Integer.valueOf(date_YYYYMMDD), Integer.valueOf((zonedDateTime.getHour() * 60) + zonedDateTime.getMinute())};
    }
}
