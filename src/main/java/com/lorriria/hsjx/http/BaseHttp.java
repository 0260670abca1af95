/*
 * Lazily builds one OkHttpClient that all callers share, with a 10-second connect timeout and
 * 30-second read and write timeouts. Sharing one client lets every request reuse its connection
 * pool and dispatcher threads.
 */
package com.lorriria.hsjx.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 全局共用的 OkHttpClient。
 */
public class BaseHttp {

    private static final long CONNECT_TIMEOUT = 10;
    private static final long READ_TIMEOUT = 30;
    private static final long WRITE_TIMEOUT = 30;

    private static OkHttpClient sOkHttpClient;

    private BaseHttp() {
    }

    /**
     * synchronized so two threads calling at the same moment cannot each build their own client.
     */
    public static synchronized OkHttpClient getOkHttpClient() {
        if (sOkHttpClient == null) {
            sOkHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                    .build();
        }
        return sOkHttpClient;
    }
}
