/*
 * Declares the user start-up endpoints. init sends the device identifier in the identifying-code
 * header and returns the UserInitInfo that AppApplication.login() stores; update sends a PATCH
 * with that info for a user id.
 */
package com.qs.movementdetect.apis.service;

import com.qs.movementdetect.model.UserInitInfo;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.Path;

public interface ApiUser {
    /**
     * 用户初始化-程序启动自动登录
     *
     * @param imei
     * @return
     */
    @GET("init")
    Observable<UserInitInfo> init(@Header("identifying-code") String imei);

    /**
     * 用户初始化-更新
     *
     * @param UserInitInfo
     * @return
     */
    @PATCH("init/{userid}")
    Observable<UserInitInfo> update(@Path("userid") int userid, @Body UserInitInfo UserInitInfo);
}
