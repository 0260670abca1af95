/*
 * Retrofit log report request. Every argument becomes a query parameter, and the path resolves
 * from the host root.
 */
package com.lorriria.hsjx.postLog;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PostService {
    @GET("/log/report")
    Call<Object> postLog(@Query("deviceId") String deviceId, @Query("msg") String msg, @Query("level") String level, @Query("extra") String extra, @Query("gameId") String gameId, @Query("logType") String logType, @Query("logOrder") Integer logOrder);


}
