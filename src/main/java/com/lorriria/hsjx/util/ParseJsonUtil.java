/*
 * Fetches a configuration JSON with the shared OkHttpClient and reduces it to a zip file name and
 * a host; parseHost separately cuts a base URL from a file URL. Every error in parseFileJsonOnLine
 * goes through fail, which logs it and calls parseFail once. Errors include a bad URL, a network
 * failure, a non-2xx status, an empty body, a missing zip name and a parse exception. Success
 * calls parseSuccess once, so a caller needing the main thread must switch threads itself.
 */
package com.lorriria.hsjx.util;

import com.google.gson.Gson;
import com.lorriria.hsjx.http.BaseHttp;
import com.lorriria.hsjx.preload.PreloadBean;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * zip 模式的配置 JSON：{"host":..., "zip":...}。
 */
public class ParseJsonUtil {

    private final String TAG = ParseJsonUtil.class.getSimpleName();

    /**
     * 取 url 到最后一个 "/"（含）为止的部分；没有 "/" 或 url 为空时返回 ""。
     * 例："https://a.com/g/v1.json" → "https://a.com/g/"。
     */
    public String parseHost(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }
        // Example: "abc" has no slash, so the index is -1 and the method returns "".
        int index = url.lastIndexOf('/');
        if (index < 0) {
            return "";
        }
        // A URL that already ends in "/" comes back unchanged.
        return url.substring(0, index + 1);
    }

    /**
     * 异步拉取并解析 JSON。回调在 OkHttp 的线程上执行（地址不合法时在调用线程上直接回调失败）。
     * parseSuccess 的两个参数依次是 zip 文件名和 JSON 里的 host。
     */
    public void parseFileJsonOnLine(String url, final ParseCallback callback) {
        Request request;
        try {
            // A null or malformed URL, or one without an http or https scheme, throws here and is
            // reported as an address error.
            request = new Request.Builder().url(url).get().build();
        } catch (Exception e) {
            fail(callback, "地址错误：" + url);
            return;
        }
        BaseHttp.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callback, "网络错误：" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String error = null;
                PreloadBean bean = null;
                try {
                    ResponseBody body = response.body();
                    // string() reads the whole body into memory and can be called only once; the
                    // body is read even when the status is an error.
                    String json = body == null ? null : body.string();
                    if (!response.isSuccessful()) {
                        error = "请求失败，code：" + response.code();
                    } else if (json == null || json.trim().isEmpty()) {
                        error = "返回内容为空";
                    } else {
                        // Gson returns null for a body of just "null", and keys missing from the
                        // JSON leave fields null; host may be null, but zip is required.
                        bean = new Gson().fromJson(json, PreloadBean.class);
                        if (bean == null || bean.zip == null || bean.zip.isEmpty()) {
                            error = "zip文件名为空：" + json;
                        }
                    }
                } catch (Exception e) {
                    error = "解析错误：" + e.getMessage();
                } finally {
                    // Closing in finally releases the connection whether parsing succeeded or
                    // threw.
                    response.close();
                }

                // 回调放在 try 之外，回调自身的异常不会再触发一次 parseFail
                if (error != null) {
                    fail(callback, error);
                } else if (callback != null) {
                    LogUtil.i(TAG, "zip:" + bean.zip + ", host:" + bean.host);
                    callback.parseSuccess(bean.zip, bean.host);
                }
            }
        });
    }

    /**
     * Single path for errors, so each failure is logged once with the same text the callback
     * receives.
     */
    private void fail(ParseCallback callback, String error) {
        LogUtil.e(TAG, error);
        if (callback != null) {
            callback.parseFail(error);
        }
    }

    public interface ParseCallback {
        void parseSuccess(String zipFileName, String host);

        void parseFail(String error);
    }
}
