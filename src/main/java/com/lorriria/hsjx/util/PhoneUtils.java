/*
 * Checks whether a package is installed by asking PackageManager for its ApplicationInfo and
 * mapping NameNotFoundException to false. A null context or an empty name returns false without
 * any lookup.
 */
package com.lorriria.hsjx.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class PhoneUtils {

    private PhoneUtils() {
    }

    /**
     * 应用是否已安装。Android 11 起需要在清单的 queries 中声明该包名，否则查不到。
     */
    public static boolean checkApkExist(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Flags 0 requests no extra metadata; only whether the lookup succeeds matters.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
