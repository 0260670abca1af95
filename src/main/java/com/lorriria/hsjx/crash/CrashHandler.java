/*
 * Installs itself as the process-wide handler for uncaught exceptions. On a crash it logs the
 * throwable, schedules MainActivity to start again, and kills the process. init must run with a
 * context before any crash, because the restart path needs that context to build the intent and
 * reach the alarm service.
 */
package com.lorriria.hsjx.crash;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.lorriria.hsjx.MainActivity;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "CrashHandler";

    private static CrashHandler INSTANCE = new CrashHandler();
    private Context mContext;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context;
        // Replaces the default handler for every thread, so from this point uncaught exceptions no
        // longer reach the previous handler.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "some uncaughtException happend", ex);
        new Thread() {
            public void run() {
                Intent localIntent = new Intent(mContext, MainActivity.class);
                // From Android 12 (S) onward, a PendingIntent must declare its mutability, so
                // FLAG_IMMUTABLE is added only on those versions.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT;
                PendingIntent restartIntent = PendingIntent.getActivity(mContext, 0,
                        localIntent, flags);
                AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                // Sets an RTC alarm one second ahead; the alarm lives in the system service, so it
                // still fires after the process is killed on the next line.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }.start();
    }
}
