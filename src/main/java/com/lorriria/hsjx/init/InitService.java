/*
 * Retrofit endpoint definitions used by InitHttp. debugInit's path starts with a slash, so
 * Retrofit resolves it from the host root, not under the base URL's path.
 */
package com.lorriria.hsjx.init;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

interface InitService {
    @GET("game/init/mdcl/c273/mdgid/27/")
    Call<InitBean> init(@Query("type") int type, @Query("groupVersion") String groupVersion);

    @POST("game/login/mdcl/c273/mdgid/27/")
    Call<Object> login();

    /**
     * 测试地址
     */
    @GET("/modocenter/www/index.php/pack/init/packageName/com.lorriria.hsjx2.google/")
    Call<InitBean> debugInit();
}
