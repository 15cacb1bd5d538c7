/*
 * Declares the detection-record REST endpoints as a Retrofit interface that
 * AppApplication.apiDetect() turns into a client. Calls are cold: nothing is sent until the
 * returned Observable or Completable is subscribed. Records are created with POST, replaced with
 * PUT and partly changed with PATCH. Picture calls nest under a record's id in the path, and most
 * writes answer with a DetectRecord rather than the object sent.
 */
package com.qs.movementdetect.apis.service;

import com.qs.movementdetect.model.DetectBasic;
import com.qs.movementdetect.model.DetectHeavy;
import com.qs.movementdetect.model.DetectInspection;
import com.qs.movementdetect.model.DetectRecord;
import com.qs.movementdetect.model.DetectRecordItems;
import com.qs.movementdetect.model.DetectRecordList;
import com.qs.movementdetect.model.Picture;
import com.qs.movementdetect.model.PunishData;
import com.qs.movementdetect.model.result.DetectResultFaopasmoke;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface ApiDetect {
    /**
     * 查询检测基本信息
     *
     * @param detectid 检测登记流水号
     * @return
     */
    @GET("detect/basic/{detectid}")
    Observable<DetectBasic> readBasic(@Path("detectid") int detectid);

    /**
     * 创建检测基本信息
     *
     * @param newDetectBasic
     * @return
     */
    @POST("detect/basic")
    Observable<DetectRecord> createBasic(@Body DetectBasic newDetectBasic);

    /**
     * 更新检测基本信息
     *
     * @param detectid 检测登记流水号
     * @return
     */
    @PUT("detect/basic/{detectid}")
    Observable<DetectRecord> updateDetect(@Path("detectid") int detectid, @Body DetectBasic updateDetectBasic);

    /**
     * 下载录入项目信息
     *
     * @param detectid
     * @return
     */
    @GET("detect/items/{detectid}")
    Observable<DetectRecordItems> getDetectRecordItems(@Path("detectid") int detectid);

    /**
     * 上传录入项目信息
     *
     * @param detectid
     * @param detectRecordItems
     * @return
     */
    @PUT("detect/items/{detectid}")
    Observable<DetectRecord> updateDetectRecordItems(@Path("detectid") int detectid, @Body DetectRecordItems detectRecordItems);

    /**
     * 查询检测一览
     *
     * @param params
     * @return
     */
    @GET("detect/records")
    Observable<DetectRecordList> getDetectRecords(@QueryMap Map<String, Object> params);

    /**
     * 查询轻型汽车检测记录
     *
     * @param detectid
     * @return
     */
    @GET("detect/record/{detectid}")
    Observable<DetectInspection> readRecord(@Path("detectid") int detectid);

    /**
     * 部分轻型汽车更新 todo
     *
     * @param detectid
     * @return
     */
    @PATCH("detect/record/{detectid}")
    Observable<DetectRecord> updatePartailRecord(@Path("detectid") int detectid);

    /**
     * 更新轻型汽车
     *
     * @param detectdid
     * @param DetectInspection
     * @return
     */
    @PUT("detect/record/{detectid}")
    Observable<DetectRecord> updateRecord(@Path("detectid") int detectdid, @Body DetectInspection DetectInspection);

    /**
     * 查询图片表
     *
     * @param did
     * @return
     */
    @GET("detect/{did}/picture")
    Observable<List<Picture>> pictureList(@Path("did") int did);

    /**
     * 回传照片
     *
     * @param did
     * @param newpicture
     * @return
     */
    @POST("detect/{did}/picture")
    Observable<Picture> pictureCreate(@Path("did") int did, @Body Picture newpicture);

    /**
     * 更新照片
     *
     * @param did
     * @param pictureid
     * @param picture
     * @return
     */
    @PUT("detect/{did}/picture/{pictureid}")
    Observable<Picture> pictureUpdate(@Path("did") int did, @Path("pictureid") int pictureid, @Body Picture picture);

    /**
     * 删除照片
     *
     * @param did
     * @param pictureid
     * @return
     */
    @DELETE("detect/{did}/picture/{pictureid}")
    Completable deletePicture(@Path("did") int did, @Path("pictureid") int pictureid);

    /**
     * 查询照片
     *
     * @param did
     * @param pictureid
     * @return
     */
    @GET("detect/{did}/picture/{pictureid}")
    Observable<Picture> pictureRead(@Path("did") int did, @Path("pictureid") int pictureid);

    /**
     * 部分更新
     *
     * @param did
     * @param pictureid
     * @param picture
     * @return
     */
    @PATCH("detect/{did}/picture/{pictureid}")
    Observable<Picture> picturePartialUpdate(@Path("did") int did, @Path("pictureid") int pictureid, @Body Picture picture);

    /**
     * 创建重型基本信息
     *
     * @param newDetectHeavy
     * @return
     */
    @POST("detect/heavy")
    Observable<DetectHeavy> createDetectHeavy(@Body DetectHeavy newDetectHeavy);

    /**
     * Replaces the heavy-vehicle record at the given id and returns the server's DetectHeavy. The
     * light-vehicle updates return a DetectRecord instead.
     */
    @PUT("detect/heavy/{detectid}")
    Observable<DetectHeavy> updateDetectHeavy(@Path("detectid") int detectid, @Body DetectHeavy updateDetectHeavy);

    /**
     * The Java parameter is named did, but it binds to {detectid}, so it is the same id that
     * updateDetectHeavy uses.
     */
    @GET("detect/heavy/{detectid}")
    Observable<DetectHeavy> readDetectHeavy(@Path("detectid") int did);

    /**
     * 创建工序单
     *
     * @param new_punish
     * @return
     */
    @POST("detect/unite_punish_order")
    Observable<PunishData> createPunish(@Body PunishData new_punish);

    /**
     * Reads back, by the id in the path, the order that createPunish posts.
     */
    @GET("detect/unite_punish_order/{did}")
    Observable<PunishData> readPunish(@Path("did") int did);

    //查询双因素阈值对应检测值
    @GET("detect/{did}/faopasmoke")
    Observable<DetectResultFaopasmoke> retrieveResultFaopasmoke(@Path("did") int did);

    /**
     * Posts the values to the same path that retrieveResultFaopasmoke reads and answers with a
     * DetectRecord rather than the stored values.
     */
    @POST("detect/{did}/faopasmoke")
    Observable<DetectRecord> updateResultFaopasmoke(@Path("did") int did, @Body DetectResultFaopasmoke resultFaopasmoke);

    //车辆信息
    @GET("vehicle")
    Observable<ArrayList<DetectBasic.VehBean>> getVehicleInfo(@Query("platenumber") String plateNumber,
                                                              @Query("platetype") String platetype,
                                                              @Query("platecolor") String platecolor,
                                                              @Query("fueltype") String fuelType, @Query("vin") String vin);
}
