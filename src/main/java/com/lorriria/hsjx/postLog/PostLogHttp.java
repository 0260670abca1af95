/*
 * Reports log lines to a remote endpoint through Retrofit. setDeviceId must run before postLog
 * because it is the only place that sets BASE_URL and the cached device id. getDeviceId picks an
 * id and persists it in SPUtil. postLog URL-encodes the message and extra text, sends them with
 * the fixed game id 27, and logs whether the server answered 200.
 */
package com.lorriria.hsjx.postLog;

import android.content.Context;
import android.text.TextUtils;

import com.lorriria.hsjx.http.BaseHttp;
import com.lorriria.hsjx.util.CommonUtil;
import com.lorriria.hsjx.util.LogUtil;
import com.lorriria.hsjx.util.SPUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PostLogHttp {

    private static String BASE_URL;
    private static String mDeviceId = null;
    private static String TAG = PostLogHttp.class.getSimpleName();

    //设置域名
    public static void setDeviceId(Context context) {
        BASE_URL = "https://log.example/";
        mDeviceId = getDeviceId(context);
    }

    //获取设备id
    public static String getDeviceId(Context context){
        // A stored id wins. Otherwise the code falls back from IMEI to the platform device id and
        // finally to a generated UUID, taking the first non-empty value.
        String deviceId = SPUtil.getInstance(context).getString("deviceId");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = CommonUtil.getIMEI(context);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = CommonUtil.getDeviceId(context);
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = CommonUtil.getMyUUID();
                }
            }
        }

        // The id is saved on every call, so later calls return the same id even if the earlier
        // sources change.
        SPUtil.getInstance(context).putString("deviceId", deviceId);

        return deviceId;
    }

    public static void postLog(String msg, String level, String logType, Integer logOrder, String extra) {

        try {
            // If encoding throws, the strings are sent as they were; the query values sent are
            // these already-encoded strings.
            msg = URLEncoder.encode(msg,"utf-8");
            extra = URLEncoder.encode(extra,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(BaseHttp.getOkHttpClient())
                .build();
        PostService service = retrofit.create(PostService.class);
        Call<Object> result = service.postLog(mDeviceId, msg, level, extra, "27", logType, logOrder);
        result.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                int code = response.code();
                if (200 == code) {//上报成功
                    LogUtil.i(TAG, "日志上报成功");
                } else {
                    LogUtil.e("TAG", "日志上报错误" + response.toString());
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {

            }
        });
    }
}
