/*
 * Converts with the display density and rounds by adding 0.5 before truncating. Example: 10 dp at
 * density 2.75 gives 27.5 + 0.5 = 28.0, so 28 px.
 */
package com.lorriria.hsjx.util;

import android.content.Context;

/**
 * dp 与 px 互转，四舍五入。
 */
public class DipUtils {

    private DipUtils() {
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
