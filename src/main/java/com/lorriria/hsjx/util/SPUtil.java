/*
 * Keeps one lazily created SharedPreferences wrapper for the process. Each getter returns a fixed
 * default for a missing key: false, the caller's value, or an empty string. Each setter writes
 * through apply(), so a later read sees the new value at once while the disk write finishes in the
 * background.
 */
package com.lorriria.hsjx.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 全局唯一的 SharedPreferences 封装（application context，MODE_PRIVATE）。
 */
public class SPUtil {

    private static final String SP_NAME = "hsjx_sp";
    private static SPUtil sInstance;
    private final SharedPreferences mSp;

    private SPUtil(Context context) {
        mSp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * synchronized stops two threads from creating two instances. Once the instance exists, later
     * calls ignore their context argument.
     */
    public static synchronized SPUtil getInstance(Context context) {
        if (sInstance == null) {
            Context appContext = context.getApplicationContext();
            sInstance = new SPUtil(appContext != null ? appContext : context);
        }
        return sInstance;
    }

    public boolean getBoolean(String key) {
        return mSp.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        mSp.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return mSp.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        mSp.edit().putInt(key, value).apply();
    }

    public String getString(String key) {
        return mSp.getString(key, "");
    }

    public void putString(String key, String value) {
        mSp.edit().putString(key, value).apply();
    }
}
