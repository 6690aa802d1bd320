package compat;

import android.app.AppOpsManager;
import android.content.Context;

/** Stands for androidx.core's AppOpsManagerCompat (API 29 part). */
public final class OpsHelperQ {
    private OpsHelperQ() {
    }

    public static AppOpsManager appOps(Context context) {
        return context.getSystemService(AppOpsManager.class);
    }

    public static int checkOp(AppOpsManager manager, String op, int uid, String packageName) {
        return manager == null ? AppOpsManager.MODE_IGNORED : manager.unsafeCheckOpNoThrow(op, uid, packageName);
    }

    public static String opPackageName(Context context) {
        return context.getOpPackageName();
    }
}
