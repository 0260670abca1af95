/*
 * Checks the server for a newer build and asks the user to update. getVersion runs UpdateService
 * asynchronously and hands any non-null data to updateVersion. updateVersion compares the server
 * versionCode with the one given to the constructor and shows a dialog. The dialog is forced when
 * isCoerceUpdate is set and optional otherwise. Either dialog's confirm button passes the url to
 * UpdateUtil.downloadAPK. The context must be able to host an AlertDialog.
 */
package com.lorriria.hsjx.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.lorriria.hsjx.bean.BaseJson;
import com.lorriria.hsjx.http.BaseHttp;
import com.lorriria.hsjx.init.InitHttp;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class VersionUpdate {
    private final String TAG = "VersionUpdate";
    private int mVersioncode;
    private Context mContext;
    private String BASE_URL = InitHttp.BASE_URL;
    /**
     * 构造函数
     *
     * @param context     上下文对象
     * @param versioncode 当前应用的版本号
     */
    public VersionUpdate(Context context, int versioncode) {
        this.mVersioncode = versioncode;
        this.mContext = context;
    }

    public void getVersion(String channel, String gamekey) {

        // A new Retrofit instance is built on each call, using InitHttp.BASE_URL, Gson conversion
        // and the shared OkHttp client from BaseHttp.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(BASE_URL).addConverterFactory(GsonConverterFactory.create()).client(BaseHttp.getOkHttpClient()).build();
        UpdateService updateService = retrofit.create(UpdateService.class);
        Call<BaseJson<UpdateBean>> call = updateService.getUpdate(channel,gamekey);
        call.enqueue(new Callback<BaseJson<UpdateBean>>() {
            @Override
            public void onResponse(Call<BaseJson<UpdateBean>> call, Response<BaseJson<UpdateBean>> response) {
                // A missing body, such as on an unsuccessful HTTP status, ends silently. A body
                // whose data is null also shows nothing.
                if (response.body() == null) {
                    return;
                }
                UpdateBean updateJson = response.body().getData();
                if (updateJson != null) {
                    updateVersion(updateJson);
                }
            }

            @Override
            public void onFailure(Call<BaseJson<UpdateBean>> call, Throwable t) {
                // Transport or parse failures are only logged, and no dialog is shown.
                Log.e(TAG,"请求版本升级接口异常");
            }
        });
    }

    public void updateVersion(final UpdateBean updateBean) {

        // Any exception thrown while comparing versions or building and showing either dialog is
        // logged here and not rethrown.
        try {
            // Only a strictly greater server code prompts. For example, server 12 against current
            // 12 returns, while 13 against 12 shows a dialog.
            if (updateBean.versionCode <= mVersioncode) {
                return;
            }
            if (updateBean.isCoerceUpdate) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                // Not cancelable and with only a confirm button, the forced dialog can only be
                // left by starting the download.
                alertDialog.setCancelable(false);
                alertDialog.setTitle("更新提示");
                alertDialog.setMessage("发现新版本，请更新");
                alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("按钮点击", "确定");
                        new UpdateUtil(mContext).downloadAPK(updateBean.url);
                    }
                });
                alertDialog.show();
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setTitle("更新提示");
                alertDialog.setMessage("发现新版本，是否要更新?");
                alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("按钮点击", "确定");
                        new UpdateUtil(mContext).downloadAPK(updateBean.url);
                    }
                });

                // The optional dialog's close button just logs, and the dialog dismisses itself.
                alertDialog.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("按钮点击：", "取消");
                    }
                });
                alertDialog.show();
            }
        }catch (Exception e) {
            Log.e(TAG,"版本升级异常");
            e.printStackTrace();
        }
    }
}
