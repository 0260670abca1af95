/*
 * Fires three background GET requests as soon as it is constructed: one to a game page, one to the
 * SDK base URL from InitHttp, and one to an SDK page. Each request goes through baseCheck to the
 * shared OkHttp client from BaseHttp and is enqueued, so the constructor returns before any reply
 * arrives. Each reply handler only closes the response.
 */
package com.lorriria.hsjx.checkNetwork;

import com.lorriria.hsjx.adjust.AdjustUtil;
import com.lorriria.hsjx.http.BaseHttp;
import com.lorriria.hsjx.init.InitHttp;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class CheckInitHttp {

    private final String TAG = CheckInitHttp.class.getSimpleName();

    private AdjustUtil mAdjustUtil;
    private String[] checkUrls = new String[]{"https://proxyapi.example/", "https://proxysdk.example/index.html", "http://game-cn.example/index-egret-google.html"};

    private CheckFinishCallback mCheckFinishCallback;

    private boolean isNetEnable = true;

    private int mRequestTimes = 0;

    /**
     * Starts the three checks one after another, but each one is only enqueued, so their replies
     * can come back in any order.
     */
    public CheckInitHttp(AdjustUtil adjustUtil) {
        mAdjustUtil = adjustUtil;

        //檢查遊戲頁面
        checkEgretGoogle();

        // 檢查SDK接口地址
        checkModoCn();

        //檢查SDK頁面
        checkModoCnIndex();
    }

    private void checkEgretGoogle() {
        baseCheck("https://game-hk.example/index-google.html", new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closing the response releases its connection back to the client; without this,
                // the connection would stay held.
                response.close();
            }
        });
    }

    private void checkModoCn() {
        baseCheck(InitHttp.BASE_URL, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }

    private void checkModoCnIndex() {
        baseCheck("https://sdk.example/index.html", new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }

    /**
     * Builds a plain GET request and enqueues it, so the callback runs on an OkHttp worker thread
     * and never on the caller's thread.
     */
    private void baseCheck(String url, Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        BaseHttp.getOkHttpClient().newCall(request).enqueue(callback);
    }

    public interface CheckFinishCallback {
        void isNetEnable(boolean isEnables);
    }
}
