/*
 * Reads the installed app's versionCode from the package manager, for comparison with a server
 * version.
 */
package com.lorriria.hsjx.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class VersionUtil {
    public static int getAPPVersionCode(Context context){
        // 当前应用的版本号
        int versionCode = 0;
        Context appContext = context.getApplicationContext();
        PackageManager packageManager = appContext.getPackageManager();
        try {
            // The application context's own package name is looked up, so the result is the
            // current app's code whatever context is passed.
            PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            System.out.println( versionCode+ " " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Returns 0 if the package lookup throws NameNotFoundException.
        return versionCode;
    }
}
