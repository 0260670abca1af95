/*
 * Shows a short toast from any thread. On the main looper it shows at once; from any other thread
 * it posts the same toast to a Handler on the main looper. A null context shows nothing.
 */
package com.lorriria.hsjx.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 短提示。非主线程调用时转到主线程显示。
 */
public class ToastUtil {

    private ToastUtil() {
    }

    public static void showMsg(final Context context, final String msg) {
        if (context == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
