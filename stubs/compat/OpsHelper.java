package compat;

import android.app.AppOpsManager;
import android.content.Context;

/** Stands for androidx.core's AppOpsManagerCompat (API 23 part). */
public final class OpsHelper {
    private OpsHelper() {
    }

    public static String permissionToOp(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }

    public static <T> T systemService(Context context, Class<T> cls) {
        return context.getSystemService(cls);
    }

    @SuppressWarnings("deprecation")
    public static int noteProxyOp(AppOpsManager manager, String op, String packageName) {
        return manager.noteProxyOpNoThrow(op, packageName);
    }
}
