/*
 * Declares the read-only dictionary endpoints for code lists, which AppApplication.apiDict()
 * creates once. Most calls return a ResourceObservable marked with @ResourceLoader. Nearly every
 * call also sends Cache-Control: public, max-age=3600, which under HTTP asks for a response no
 * older than 3600 seconds, one hour. Lookups that take a code put it in the path (vehicle type,
 * area) or in the query (fathercode, areacode, status, did). Retrofit leaves a null query argument
 * out of the URL, so getDicVehicleTypeNest(null) requests the same URL as dicVehicleType().
 */
package com.qs.movementdetect.apis.service;

import com.qs.movementdetect.model.ConfigExhDetect;
import com.qs.movementdetect.model.DicAftertreatmentType;
import com.qs.movementdetect.model.DicAirIntakeType;
import com.qs.movementdetect.model.DicArea;
import com.qs.movementdetect.model.DicDetectStatus;
import com.qs.movementdetect.model.DicDetectTypes;
import com.qs.movementdetect.model.DicDriveMode;
import com.qs.movementdetect.model.DicEmissionStand;
import com.qs.movementdetect.model.DicFilterDetectStatus;
import com.qs.movementdetect.model.DicFuelFrom;
import com.qs.movementdetect.model.DicFuelTypes;
import com.qs.movementdetect.model.DicGasolineType;
import com.qs.movementdetect.model.DicMachineType;
import com.qs.movementdetect.model.DicMethodType;
import com.qs.movementdetect.model.DicPlateColor;
import com.qs.movementdetect.model.DicPlateType;
import com.qs.movementdetect.model.DicPowerTypes;
import com.qs.movementdetect.model.DicSimpleDetectType;
import com.qs.movementdetect.model.DicTransTypes;
import com.qs.movementdetect.model.DicUserTypes;
import com.qs.movementdetect.model.DicUsingFieldType;
import com.qs.movementdetect.model.DicVehcileUsage;
import com.qs.movementdetect.model.DicVehicleColors;
import com.qs.movementdetect.model.DicVehicleState;
import com.qs.movementdetect.model.DicVehicleType;
import com.qs.movementdetect.model.PictureDesc;
import com.zalrafen.restfulapi.ResourceObservable;
import com.zalrafen.restfulapi.annotation.ResourceLoader;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiDict {
    /**
     * 字典车辆类型
     *
     * @return 字典集合
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 3)
    @GET("dict/vehicletype")
    ResourceObservable<List<DicVehicleType>> dicVehicleType();

    /**
     * @param fathercode vehicle fathercode
     * @return 字典集合
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 3)
    @GET("dict/vehicletype")
    ResourceObservable<List<DicVehicleType>> getDicVehicleTypeNest(@Query("fathercode") String fathercode);

    /**
     * 字典车辆类型-按代码
     *
     * @return
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 3)
    @GET("dict/vehicletype/{code}")
    ResourceObservable<DicVehicleType> getDicVehicle(@Path("code") String code);

    /**
     * 字典燃料类别
     *
     * @return
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 3)
    @GET("dict/fuel_type")
    ResourceObservable<List<DicFuelFrom>> dicFuelFrom();

    /**
     * 字典区域信息
     *
     * @param areacode
     * @return
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 3)
    @GET("dict/area")
    ResourceObservable<List<DicArea>> getDicAreaList(@Query("areacode") String areacode);

    /**
     * 按区域代码搜索
     *
     * @param areacode
     * @return
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 3)
    @GET("dict/area/{areacode}")
    ResourceObservable<DicArea> getDicAreaCode(@Path("areacode") String areacode);

    /**
     * 字典使用性质
     *
     * @return
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 3)
    @GET("dict/vehicle_usage")
    ResourceObservable<List<DicVehcileUsage>> dicVehcileUsage();

    /**
     * 字典发动机类型
     *
     * @return
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 3)
    @GET("dict/machine_type")
    ResourceObservable<List<DicMachineType>> dicMachineType();

    /**
     * 字典驱动方式
     *
     * @return
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 3)
    @GET("dict/drivemode")
    ResourceObservable<List<DicDriveMode>> dicDriveMode();

    /**
     * 燃油喷射方式
     *
     * @return
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 3)
    @GET("dict/fuelinjectiontype")
    ResourceObservable<List<DicFuelTypes>> dicFuelType();

    /**
     * 字典排放标准
     *
     * @return
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 3)
    @GET("dict/emission_stand")
    ResourceObservable<List<DicEmissionStand>> dicEmissionStand();

    /**
     * 字典动力类型
     *
     * @return
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 3)
    @GET("dict/powertype")
    ResourceObservable<List<DicPowerTypes>> dicPowerType();

    /**
     * 字典后处理类型
     *
     * @return
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 3)
    @GET("dict/aftertreatment_type")
    ResourceObservable<List<DicAftertreatmentType>> dicAfterTreatment();

    /**
     * 字典车型颜色
     *
     * @return
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 3)
    @GET("dict/vehiclebodycolor")
    ResourceObservable<List<DicVehicleColors>> dicVehicleColors();

    /**
     * 字典车辆状态
     *
     * @return
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 3)
    @GET("dict/vehiclestatus")
    ResourceObservable<List<DicVehicleState>> dicVehicleState();

    /**
     * 车牌颜色
     *
     * @return
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 3)
    @GET("dict/platecolor")
    ResourceObservable<List<DicPlateColor>> dicPlateColor();

    /**
     * 车牌种类
     *
     * @return
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 3)
    @GET("dict/platetype")
    ResourceObservable<List<DicPlateType>> dicPlateType();

    /**
     * 设备类型
     *
     * @return
     */
    @GET("dict/devicestype")
    Observable<List<DicPlateType>> getDicDevicesType();

    /**
     * 检测类型
     *
     * @return
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 3)
    @GET("dict/detecttype")
    ResourceObservable<List<DicDetectTypes>> dicDetectType();

    /**
     * 照片描述
     *
     * @return
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 3)
    @GET("dict/picturedesc")
    ResourceObservable<ArrayList<PictureDesc>> getDicPicturedesc(@Query("status") int status);

    /**
     * 装置型式--Exhaust
     *
     * @return
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 0)
    @GET("dict/config_exh_detect")
    ResourceObservable<ConfigExhDetect> configExhDetect(@Query("did") int did);

    /**
     * 用户类型
     *
     * @return
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 3)
    @GET("dict/usetype")
    ResourceObservable<List<DicUserTypes>> dicUserType();

    /**
     * 车辆使用场合类型
     *
     * @return
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 3)
    @GET("dict/usingfieldtype")
    ResourceObservable<List<DicUsingFieldType>> dicUsingFieldType();


    /**
     * 可用检测方式，理论值，实测怠速，实测加速
     *
     * @return
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 3)
    @GET("dict/detectionmethodtype")
    ResourceObservable<List<DicMethodType>> dicMethodtype();

    /**
     * 进气方式
     */
    @Headers("Cache-Control: public, max-age=3600")
    @ResourceLoader(policy = 3)
    @GET("dict/airintaketype")
    ResourceObservable<List<DicAirIntakeType>> dicAirIntaketype();

    /**
     * 检测状态
     */
    @ResourceLoader(policy = 3)
    @GET("dict/detect_status")
    @Headers("Cache-Control: public, max-age=3600")
    ResourceObservable<List<DicDetectStatus>> dicDetectStatus();

    /**
     * 变速器类型
     */
    @ResourceLoader(policy = 3)
    @GET("dict/transmissiontype")
    @Headers("Cache-Control: public, max-age=3600")
    ResourceObservable<List<DicTransTypes>> dicTransType();

    /**
     * 汽油类型
     */
    @ResourceLoader(policy = 3)
    @GET("dict/gasolinetype")
    @Headers("Cache-Control: public, max-age=3600")
    ResourceObservable<List<DicGasolineType>> dicGasolinetype();

    //筛选_作业状态
    @ResourceLoader(policy = 3)
    @GET("detect/record/filter/status")
    ResourceObservable<List<DicFilterDetectStatus>> filterDetectStatus();

    //简易检测类型
    @ResourceLoader(policy = 3)
    @GET("dict/simple_detecttype")
    @Headers("Cache-Control: public, max-age=3600")
    ResourceObservable<List<DicSimpleDetectType>> dicSimpleDetectType();
}
