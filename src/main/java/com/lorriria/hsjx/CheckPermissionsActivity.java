/*
 * Base activity for runtime permissions. checkPermission reports whether every listed permission
 * is already granted. requestPermissions asks the system for them and keeps the reason text.
 * onRequestPermissionsResult reports each permission to the registered callback, then shows one
 * toast with that reason if any permission was refused. The callback must be set before the result
 * arrives, or the per-permission results reach no one.
 */
package com.lorriria.hsjx;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lorriria.hsjx.util.ToastUtil;

/**
 * 检查和申请运行时权限，结果按每个权限回调一次
 */
public class CheckPermissionsActivity extends Activity {

    /**
     * Shared by requestPermissions and onRequestPermissionsResult; a result carrying any other
     * request code is ignored.
     */
    private static final int PERMISSON_REQUESTCODE = 0;

    private PremissionsCallback mPremissionsCallback;
    /**
     * 被拒绝时提示的申请理由
     */
    private String mContent;

    public void setPremissionsCallback(PremissionsCallback premissionsCallback) {
        mPremissionsCallback = premissionsCallback;
    }

    /**
     * 是否全部已授权
     */
    public boolean checkPermission(String[] permissions) {
        // Below API 23 permissions are granted at install time, so this branch returns true
        // without checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : permissions) {
            // Returns at the first permission that is not granted; an empty array falls through to
            // true.
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermissions(String content, String[] permissions) {
        mContent = content;
        // Below API 23 no request is made, so no result callback follows and mContent is stored
        // without being used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, PERMISSON_REQUESTCODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSON_REQUESTCODE) {
            return;
        }
        boolean isRefused = false;
        for (int i = 0; i < permissions.length; i++) {
            // A permission with no matching entry in grantResults counts as refused.
            boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                isRefused = true;
            }
            if (mPremissionsCallback != null) {
                if (granted) {
                    mPremissionsCallback.premissionSuccess(permissions[i]);
                } else {
                    mPremissionsCallback.premissionFailed(permissions[i]);
                }
            }
        }
        // The toast appears once per result, not once per refused permission; with null content
        // nothing is shown.
        if (isRefused && mContent != null) {
            ToastUtil.showMsg(this, "未授權：" + mContent);
        }
    }

    public interface PremissionsCallback {
        void premissionSuccess(String permission);

        void premissionFailed(String permission);
    }
}
