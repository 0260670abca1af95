/*
 * Builds a fresh Retrofit client with Gson conversion on every call and enqueues requests to the
 * init and login endpoints, so callbacks run asynchronously. getVersionNum turns a fixed dotted
 * version into one zero-padded number, which is sent as groupVersion.
 */
package com.lorriria.hsjx.init;

import com.lorriria.hsjx.http.BaseHttp;

import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class InitHttp {
    public static String BASE_URL = "https://api.example";

    public static void getInitConfig(int type, Callback<InitBean> callback) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(BaseHttp.getOkHttpClient())
                .build();
        InitService service = retrofit.create(InitService.class);

        service.init(type, getVersionNum()).enqueue(callback);
    }

    public static void login(Callback callback) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(BaseHttp.getOkHttpClient())
                .build();
        InitService service = retrofit.create(InitService.class);

        service.login().enqueue(callback);
    }

    public static String getVersionNum() {
        String num = "1.7.5";
        String[] split = num.split("\\.");
        // Example: 1.7.5 gives "1" + "007" + "005" = "1007005"; the major part is never padded.
        return split[0] + getVersionCode(split[1]) + getVersionCode(split[2]);
    }

    private static String getVersionCode(String code) {
        // Parts with one or two digits are padded to three. Longer or empty parts are returned
        // unchanged.
        switch (code.length()) {
            case 1:
                code = "00" + code;
                break;
            case 2:
                code = "0" + code;
                break;
        }
        return code;
    }
}
