/*
 * Returns a shareable Uri for a file. On API 24 and up it is a content Uri from the androidx
 * FileProvider, using the package name plus ".fileprovider" as the authority; below API 24 it is a
 * plain file Uri.
 */
package com.lorriria.hsjx.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Android 7.0 起文件要通过 FileProvider 共享（清单声明 "包名.fileprovider"）。
 */
public class FileProvider7 {

    private FileProvider7() {
    }

    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FileProvider throws IllegalArgumentException if the file lies outside the paths the
            // provider declares.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }
}
