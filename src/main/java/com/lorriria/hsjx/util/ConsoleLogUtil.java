/*
 * Routes debug messages three ways. Every call writes to the system log. Messages are added to an
 * in-memory list only while logging is enabled. Calls with a type and code, and install reports,
 * are also sent through PostLogHttp. The list is a CopyOnWriteArrayList, so ConsoleActivity can
 * iterate it while other threads add lines; nothing here removes lines, so it grows while logging
 * stays enabled.
 */
package com.lorriria.hsjx.util;

import com.google.gson.Gson;
import com.lorriria.hsjx.postLog.PostLogHttp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 调试日志：每行都输出到 LogUtil；带 type/code 的行和安装行上报到日志服务器；
 * 开启调试（setEnable(true)）后，每行还保存在列表里给调试控制台显示。任何线程都可以调用。
 */
public class ConsoleLogUtil {

    private static final String TAG = "ConsoleLogUtil";
    private static final String LEVEL_INFO = "info";
    private static final String LEVEL_ERROR = "error";

    /**
     * volatile so a change made on one thread is seen by logging calls on other threads.
     */
    private static volatile boolean sEnable = false;
    /**
     * Each add copies the whole backing array, so reads are cheap but writes cost more as the list
     * grows.
     */
    private static final List<LogBean> sLogList = new CopyOnWriteArrayList<>();

    private ConsoleLogUtil() {
    }

    public static void setEnable(boolean enable) {
        sEnable = enable;
    }

    /**
     * 控制台显示的日志行。线程安全，可以直接遍历。
     */
    public static List<LogBean> getLogList() {
        return sLogList;
    }

    public static void logI(String msg) {
        LogUtil.i(TAG, msg);
        keep("I", msg);
    }

    public static void logI(String msg, String type, Integer code) {
        LogUtil.i(TAG, msg);
        keep("I", msg);
        PostLogHttp.postLog(msg, LEVEL_INFO, type, code, "");
    }

    public static void logE(String msg, String type, Integer code) {
        LogUtil.e(TAG, msg);
        keep("E", msg);
        PostLogHttp.postLog(msg, LEVEL_ERROR, type, code, "");
    }

    /**
     * 安装（启动）次数，附带 adjustId 与 deviceId 上报。
     */
    public static void logInstall(int count, String adjustId, String deviceId) {
        String msg = "安装次数：" + count;
        LogUtil.i(TAG, msg);
        keep("I", msg);
        Map<String, String> extra = new LinkedHashMap<>();
        extra.put("adjustId", adjustId == null ? "" : adjustId);
        extra.put("deviceId", deviceId == null ? "" : deviceId);
        // LinkedHashMap keeps key order in the JSON, for example {"adjustId":"","deviceId":"abc"};
        // the count is also sent as the code.
        PostLogHttp.postLog(msg, LEVEL_INFO, "install", count, new Gson().toJson(extra));
    }

    private static void keep(String level, String msg) {
        // Lines logged while disabled are dropped, not added later when logging is enabled.
        if (!sEnable) {
            return;
        }
        LogBean bean = new LogBean();
        bean.logLvl = level;
        bean.text = msg;
        sLogList.add(bean);
    }
}
