/*
 * Retrofit GET that fetches update info for a channel and gamekey, wrapped in BaseJson.
 */
package com.lorriria.hsjx.update;

import com.lorriria.hsjx.bean.BaseJson;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface UpdateService {
    @GET("/game/sourceChannel/mdcl/c189/mdgid/6/")
    Call<BaseJson<UpdateBean>> getUpdate(@Query("channel") String channel, @Query("gamekey") String gamekey);
}
