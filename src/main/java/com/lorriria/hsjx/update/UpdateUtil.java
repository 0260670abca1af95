/*
 * Downloads an APK with RxDownload and starts the system installer when the download completes.
 * downloadAPK first deletes any earlier copy of the file, runs the download on an io thread and
 * handles results on the main thread. A failure is logged and shown as a toast. Completion hands
 * the file to installAPK, which gets a Uri from FileProvider7 and starts the install intent.
 * Progress events arrive in onNext but are ignored.
 */
package com.lorriria.hsjx.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.lorriria.hsjx.util.FileProvider7;
import com.lorriria.hsjx.util.LogUtil;

import java.io.File;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import zlc.season.rxdownload2.RxDownload;
import zlc.season.rxdownload2.entity.DownloadStatus;

/**
 * 下载新版 apk 到公共下载目录（hsjx.apk），完成后打开安装界面。
 */
public class UpdateUtil {

    private final String TAG = UpdateUtil.class.getSimpleName();
    private static final String APK_NAME = "hsjx.apk";
    private Context mContext;

    public UpdateUtil(Context context) {
        Context appContext = context.getApplicationContext();
        // The application context outlives any Activity passed in, so the long download does not
        // hold that Activity; if it is null, the given context is kept.
        mContext = appContext != null ? appContext : context;
    }

    public void downloadAPK(String url) {
        // installAPK looks for the finished file at this path, so the path must match where the
        // download is saved under APK_NAME.
        final File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), APK_NAME);
        if (apkFile.exists()) {
            // An earlier copy is removed so the installer is not handed a stale file.
            apkFile.delete();
        }
        Observable.just(url)
                .observeOn(Schedulers.io())//请求网络在子线程
                .compose(RxDownload.getInstance(mContext).transform(url, APK_NAME))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DownloadStatus>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DownloadStatus status) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e(TAG, "apk下载失败：" + e);
                        Toast.makeText(mContext, "下载失败，请检查网络", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                        // Runs on the main thread because of the second observeOn.
                        installAPK(apkFile);
                    }
                });
    }

    /**
     * 安装Apk
     */
    private void installAPK(File apkFile) {
        // A completed download that left no file at this path is only logged; the user sees no
        // message.
        if (!apkFile.exists()) {
            LogUtil.i(TAG, "安装包不存在");
            return;
        }
        Uri uri = FileProvider7.getUriForFile(mContext, apkFile);
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required because mContext is normally the application context, not an
        // Activity.
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the installer read the content Uri that FileProvider7 returns on API 24 and up.
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // This MIME type routes the intent to the system package installer.
        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        mContext.startActivity(installIntent);
    }
}
