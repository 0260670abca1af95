/*
 * Two static helpers that forward to Log.e and Log.i with the caller's tag unchanged, replacing a
 * null message before the call.
 */
package com.lorriria.hsjx.util;

import android.util.Log;

/**
 * 日志输出，android.util.Log 的简单封装。null 的内容按 "null" 输出，避免 Log 抛异常。
 */
public class LogUtil {

    private LogUtil() {
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg == null ? "null" : msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg == null ? "null" : msg);
    }
}
