/*
 * Shows a non-cancelable dialog that downloads an app update APK with RxDownload, then checks its
 * MD5 and launches the system installer. onCreate sizes the window and posts a progress
 * notification before wiring the views. It then asks for storage permission. The update button
 * starts startDownload once permission is held. startDownload streams DownloadStatus into both the
 * progress bar and the notification, and on completion calls installAPK. The context must be a
 * CheckPermissionsActivity, because it is cast to that type for permission calls.
 */
package com.lorriria.hsjx.update2;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.lorriria.hsjx.CheckPermissionsActivity;
import com.lorriria.hsjx.R;
import com.lorriria.hsjx.util.CommonUtil;
import com.lorriria.hsjx.util.FileProvider7;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import zlc.season.rxdownload2.RxDownload;
import zlc.season.rxdownload2.entity.DownloadStatus;
import zlc.season.rxdownload2.function.Utils;

public class AppUpdateDialog extends Dialog {

    /**
     * One id is used to post, update and cancel the single progress notification.
     */
    private final static int NOTIFY_ID = 0;
    /**
     * Computed once at class load. installAPK checks this path, and the download is requested
     * under the same file name.
     */
    private final static String savePath =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + "hsjx.apk";
    private AppUpdateBean mUpdateBean;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    private RxDownload rxDownload;
    private LinearLayout llDownloadPro;
    ProgressBar mProgressBar;
    TextView tvProgress;
    private Button sbtn_update;
    /**
     * Holds the running download subscription from onSubscribe so that cancel and completion can
     * dispose it.
     */
    private Disposable disposable;
    private Context mContext;

    public AppUpdateDialog(Context context, AppUpdateBean bean) {
        super(context, R.style.publicDialogStyle);
        mUpdateBean = bean;
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_app_update);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Integer maths multiplies before dividing. For example, a 1080 px wide display gives
        // 1080*4/5 = 864 px.
        int width = wm.getDefaultDisplay().getWidth() *4/5;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = width;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.verticalMargin = 0f;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_white);
        rxDownload = RxDownload.getInstance(mContext);
        // The notification is posted as soon as the dialog is created, before any download starts.
        setUpNotification();
        initView();
        requestPremission();
    }
    private void initView() {
        llDownloadPro = findViewById(R.id.ll_download_pro);
        tvProgress = findViewById(R.id.tv_update_progress);
        mProgressBar = findViewById(R.id.pb_download);
        sbtn_update = findViewById(R.id.sbtn_update);
        ImageView iv_cancel = findViewById(R.id.iv_cancel);
        iv_cancel.setOnClickListener(mOnClickListener);
        findViewById(R.id.sbtn_update).setOnClickListener(mOnClickListener);
        TextView tvContent = findViewById(R.id.tv_update_content);
        tvContent.setText(mUpdateBean.versionInfo);
        // 0不显示取消按钮，其他值显示
        if(mUpdateBean.isForceUpdate==0){
            iv_cancel.setVisibility(View.GONE);
        }else {
            iv_cancel.setVisibility(View.VISIBLE);
        }
        // The dialog opens with the update button visible and the progress row hidden.
        setShowProgress(false);
    }

    private void requestPremission() {
        // Throws ClassCastException if the dialog was created with any other kind of context.
        CheckPermissionsActivity activity = (CheckPermissionsActivity) mContext;
        String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            activity.requestPermissions("读取手机存储权限", permission);
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_cancel:
                    // Stops a download in progress and removes its notification before closing.
                    Utils.dispose(disposable);
                    mNotificationManager.cancel(NOTIFY_ID);
                    dismiss();
                    break;
                case R.id.sbtn_update:
                    String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                    CheckPermissionsActivity activity = (CheckPermissionsActivity) mContext;
                    // Without both storage permissions the user is asked again and must tap update
                    // a second time.
                    boolean havePermission = activity.checkPermission(permission);
                    if (havePermission) {
                        startDownload();
                    } else {
                        activity.requestPermissions("读取手机存储权限",permission);
                    }
                    break;
            }
        }
    };
    private void setShowProgress(boolean showProgress) {
        if (showProgress) {
            sbtn_update.setVisibility(View.GONE);
            llDownloadPro.setVisibility(View.VISIBLE);
        } else {
            sbtn_update.setVisibility(View.VISIBLE);
            llDownloadPro.setVisibility(View.GONE);
        }
    }

    private void startDownload() {
        // Deleting a leftover file keeps the later existence and MD5 checks about this download
        // only.
        File saveFile = new File(savePath);
        if (saveFile.exists()) {
            saveFile.delete();
        }
        mProgressBar.setProgress(0);
        tvProgress.setText("0%");
        setShowProgress(true);
        RxPermissions rxPermissions = new RxPermissions((Activity) mContext);
        // If write permission is denied, the thrown exception reaches onError, which resets the
        // UI. Downloading runs on the io scheduler. sample passes on at most the latest status
        // every 500 ms, which limits UI and notification updates, and results arrive on the main
        // thread.
        rxPermissions
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .doOnNext(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (!granted) {
                            //拒绝权限请求
                            throw new RuntimeException("no permission");
                        }
                    }
                })
                .observeOn(Schedulers.io())//请求网络在子线程
                .compose(rxDownload.transform(mUpdateBean.apkUrl, "hsjx.apk"))
                .sample(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())//下载内容更新在UI线程
                .subscribe(new Observer<DownloadStatus>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(DownloadStatus status) {
                        int max = (int) status.getTotalSize();
                        int progress = (int) status.getDownloadSize();
                        // The maximum is set before the progress so the bar scales against the
                        // current total size.
                        mProgressBar.setMax(max);
                        mProgressBar.setProgress(progress);
                        tvProgress.setText(status.getPercent());
                        // The same builder and NOTIFY_ID are reused, so each status replaces the
                        // previous notification.
                        mBuilder.setContentTitle("正在下载：" + CommonUtil.getAppName(mContext))
                                .setContentText(status.getPercent())
                                .setProgress(max,progress, false)
                                .setAutoCancel(true)
                                .setWhen(0);
                        mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The dialog returns to its idle state, so the user can tap update to
                        // retry.
                        setShowProgress(false);
                        mProgressBar.setProgress(0);
                        tvProgress.setText("0%");
                        mNotificationManager.cancel(NOTIFY_ID);
                        Toast.makeText(mContext, "下载失败，请检查网络", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                        // sample does not emit the last status when the stream completes, so 100%
                        // is set explicitly here.
                        mProgressBar.setMax(100);
                        mProgressBar.setProgress(100);
                        tvProgress.setText("100%");
                        Utils.dispose(disposable);
                        setShowProgress(false);
                        // saveFile is the savePath file deleted at the start of this download.
                        installAPK(saveFile);
                    }
                });
    }

    /**
     * 安装Apk
     *
     * @param apkfile 安装包文件
     */
    protected void installAPK(File apkfile) {
        if (!apkfile.exists()) {
            Log.i("installAPK","安装包不存在");
            return;
        }
        // A null or blank md5 skips verification. fileMd5 returns null on read errors, which
        // counts as a mismatch, so the file is deleted.
        String expectedMd5 = mUpdateBean.md5 == null ? "" : mUpdateBean.md5.trim();
        // The comparison ignores case because fileMd5 yields lowercase hex. For example, an
        // expected value of "AB12..." matches "ab12...".
        if (expectedMd5.length() > 0 && !expectedMd5.equalsIgnoreCase(fileMd5(apkfile))) {
            Log.i("installAPK","安装包校验失败");
            apkfile.delete();
            mNotificationManager.cancel(NOTIFY_ID);
            Toast.makeText(mContext, "安装包校验失败，请重新下载", Toast.LENGTH_SHORT).show();
            return;
        }
        mNotificationManager.cancel(NOTIFY_ID);
        // The file is exposed as a content URI through FileProvider7.
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read it, and the package-archive MIME
        // type routes the intent to the installer.
        Uri uri = FileProvider7.getUriForFile(mContext,apkfile);
        //安装
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        mContext.startActivity(installIntent);
    }

    /**
     * Reads the file in 8192-byte chunks and returns 32 lowercase hex characters. Returns null on
     * any exception, and the stream is always closed in finally.
     */
    private static String fileMd5(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two padded digits. For example, 10 becomes "0a", and -1
                // becomes "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
    /**
     * 设置Notification
     */
    private void setUpNotification() {
        // The builder is kept in mBuilder so that download progress can update this same ongoing
        // notification.
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder.setContentTitle("开始下载")  //消息标题
                .setContentText("正在连接服务器")   //消息内容
                .setSmallIcon(R.mipmap.icon)  //消息图标
                .setOngoing(true)//不可清除
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());   //消息时间
        mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
    }
}
