/*
 * Application entry point. At process start it stores the application context for static access,
 * installs the crash handler, gives the context to PostLogHttp for the device id, and starts the
 * Adjust SDK. Adjust reports the attribution id and the Google advertising id later, through
 * callbacks. Both values are cached in static fields that start as "" and are only overwritten
 * with non-null values, so the getters can return "" until those callbacks run. A lifecycle
 * callback forwards each activity resume and pause to Adjust.
 */
package com.lorriria.hsjx;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeviceIdsRead;
import com.lorriria.hsjx.crash.CrashHandler;
import com.lorriria.hsjx.postLog.PostLogHttp;

public class MyApplication extends Application {

    /**
     * Adjust 的 App Token。真正的 token 不在代码里，这里是 12 位的占位值
     */
    private static final String ADJUST_APP_TOKEN = "hsjx00000000";

    /**
     * Assigned in onCreate, so getContext returns null if called before the Application is
     * created.
     */
    private static Context mContext;
    private static String mAdId = "";
    private static String mGoogleAdId = "";

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        CrashHandler.getInstance().init(mContext);
        PostLogHttp.setDeviceId(mContext);
        initAdjust();
    }

    private void initAdjust() {
        AdjustConfig config = new AdjustConfig(this, ADJUST_APP_TOKEN, AdjustConfig.ENVIRONMENT_PRODUCTION);
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                // A null attribution or adid keeps the previous value instead of clearing it.
                if (attribution != null && attribution.adid != null) {
                    mAdId = attribution.adid;
                }
            }
        });
        Adjust.onCreate(config);
        // Registering on the Application reports every activity's resume and pause to Adjust
        // without code in each activity.
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());

        // The advertising id is read asynchronously; until this callback runs getGoogleAdId
        // returns "".
        Adjust.getGoogleAdId(this, new OnDeviceIdsRead() {
            @Override
            public void onGoogleAdIdRead(String googleAdId) {
                if (googleAdId != null) {
                    mGoogleAdId = googleAdId;
                }
            }
        });
    }

    public static Context getContext() {
        return mContext;
    }

    public static String getAdId() {
        return mAdId;
    }

    public static String getGoogleAdId() {
        return mGoogleAdId;
    }

    /**
     * Adjust 需要知道每个 Activity 的 resume 和 pause
     */
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
