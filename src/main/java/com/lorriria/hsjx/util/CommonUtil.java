/*
 * Static device and app helpers: locale classification, notch detection, screen sizes in pixels,
 * version code, available memory, device identifiers and the app label. Each method reads
 * configuration or a system service at call time and keeps no state. getIMEI and getDeviceId turn
 * any exception or null result into "".
 */
package com.lorriria.hsjx.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;

import com.lorriria.hsjx.update.VersionUtil;

import java.util.Locale;
import java.util.UUID;

public class CommonUtil {

    private CommonUtil() {
    }

    /**
     * 地区类型：0 国内（语言 zh 且地区 CN），其他为 1 国际。
     */
    public static int getLocale(Context context) {
        Locale locale;
        Configuration config = context.getResources().getConfiguration();
        // From API 24 the configuration holds a locale list whose first entry is the primary
        // locale; older versions expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = config.getLocales().get(0);
        } else {
            locale = config.locale;
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        // Both language and country must match. For example, zh_CN returns 0, while zh_TW and
        // en_CN both return 1.
        if ("zh".equals(locale.getLanguage()) && "CN".equals(locale.getCountry())) {
            return 0;
        }
        return 1;
    }

    /**
     * 是否刘海屏：API 29 起看显示屏是否有 cutout，更低版本一律 false。
     */
    public static boolean hasNotchScreen(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Display.getCutout exists from API 29 and returns null when the display has no
            // cutout.
            return activity.getWindowManager().getDefaultDisplay().getCutout() != null;
        }
        return false;
    }

    public static int getScreenW(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // getMetrics gives the area available to the app, which can leave out system bars, so it
        // can be smaller than the height from getRectSize.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenH(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * 屏幕真实高度，包含状态栏和导航栏。
     */
    public static int getRectSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics includes the status bar and navigation bar, unlike getScreenH.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm.heightPixels;
    }

    public static int getVersionCode(Context context) {
        return VersionUtil.getAPPVersionCode(context);
    }

    /**
     * 系统当前可用内存（字节）。
     */
    public static long getAvailMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }

    public static String formatMemory(Context context, long size) {
        // The text uses the context locale; from API 26 the units step by 1000, and before that by
        // 1024.
        return Formatter.formatFileSize(context, size);
    }

    /**
     * IMEI，系统拒绝（没有权限、Android 10 起的限制等）或取不到时返回 ""。
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without READ_PHONE_STATE, or from API 29 for ordinary apps, getDeviceId throws
            // SecurityException, which the catch turns into "".
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * ANDROID_ID，取不到时返回 ""。
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        try {
            // From API 26, ANDROID_ID differs for each app signing key and user.
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMyUUID() {
        // Returns a new random value on every call, so a stable id has to be stored by the caller.
        return UUID.randomUUID().toString();
    }

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // loadLabel falls back to the package name when the app declares no label.
        return info.loadLabel(context.getPackageManager()).toString();
    }
}
