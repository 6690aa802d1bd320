/*
 * Picks a readable device name from several optional text fields. Each field is first trimmed and
 * its runs of whitespace are collapsed. Null, empty or "unknown" counts as missing.
 * resolveDeviceName tries the display name, the model and the manufacturer in turn. It then treats
 * its last argument as a package name and looks it up through the package manager, then in a fixed
 * table. pickDeviceName applies its own order and skips ids that are all digits. Both return
 * "Unknown Device" when nothing qualifies.
 */
package app.share;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Resolves human-readable device names from device fields and package names.
 */
public final class DeviceNameResolver {

    /**
     * Fixed package-name-to-label table, consulted only when the package manager has no label for
     * the package.
     */
    public static final HashMap<String, String> KNOWN_APPS = new HashMap<String, String>();
    static {
        KNOWN_APPS.put("nodomain.freeyourgadget.gadgetbridge", "Gadgetbridge");
        KNOWN_APPS.put("com.huami.watch.hmwatchmanager",      "Huami Watch");
        KNOWN_APPS.put("com.xiaomi.wearable",                  "Xiaomi Wearable");
        KNOWN_APPS.put("com.garmin.android.apps.connectmobile", "Garmin Connect");
    }

    public final Context appContext;

    public DeviceNameResolver(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Resolve a human-readable device name.
     * Priority: display name > model > manufacturer > app label of the package
     * (PackageManager first, then the KNOWN_APPS table).
     */
    public final String resolveDeviceName(String deviceDisplayName, String deviceModel, String deviceManufacturer, String deviceTransportType) {
        // Each field is normalized before the unknown check, so a value of only spaces becomes ""
        // and counts as missing. For example, "  A   B " becomes "A B".
        String displayName = normalizeSpaces(deviceDisplayName);
        String model = normalizeSpaces(deviceModel);
        String manufacturer = normalizeSpaces(deviceManufacturer);
        String pkg = normalizeSpaces(deviceTransportType);
        if (!isUnknown(displayName)) return displayName;
        if (!isUnknown(model)) return model;
        if (!isUnknown(manufacturer)) return manufacturer;
        if (!TextUtils.isEmpty(pkg)) {
            // 1) Try PackageManager for installed apps
            try {
                // Flags 0 request the basic application info. An uninstalled package throws
                // NameNotFoundException, which is caught so the table lookup still runs.
                ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(pkg, 0);
                CharSequence label = appContext.getPackageManager().getApplicationLabel(ai);
                if (label != null && label.length() > 0) {
                    // The label is trimmed again because it comes from the package manager, not
                    // from the normalized inputs.
                    return label.toString().trim();
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            // 2) Fallback to the known apps table
            String known = KNOWN_APPS.get(pkg);
            if (known != null) return known;
        }
        return "Unknown Device";
    }

    public static boolean isUnknown(String v) {
        // The comparison ignores case, so "Unknown" and "UNKNOWN" are treated as missing too.
        return v == null || v.isEmpty() || "unknown".equalsIgnoreCase(v);
    }

    public static String normalizeSpaces(String v) {
        if (v == null) return null;
        // Every run of whitespace, including tabs and newlines, becomes one space. For example, "
        // a\t\tb " becomes "a b".
        return v.trim().replaceAll("\\s+", " ");
    }

    /**
     * Pick the best device identifier from available options.
     * Priority: name > model > id (only if not all digits) > alias.
     */
    public static String pickDeviceName(String model, String name, String alias, String id) {
        String n = normalizeSpaces(name);
        if (!isUnknown(n)) return n;

        String m = normalizeSpaces(model);
        if (!isUnknown(m)) return m;

        String i = normalizeSpaces(id);
        if (!isUnknown(i)) {
            // isUnknown has already ruled out an empty id, so this check always passes here.
            if (!i.isEmpty()) {
                boolean allDigits = true;
                for (int idx = 0; idx < i.length(); idx++) {
                    if (!Character.isDigit(i.charAt(idx))) { allDigits = false; break; }
                }
                // An all-digit id is skipped in favour of the alias. For example, "12345" falls
                // through while "AB12" is returned.
                if (!allDigits) return i;
            }
        }

        String a = normalizeSpaces(alias);
        if (!isUnknown(a)) return a;

        return "Unknown Device";
    }
}
