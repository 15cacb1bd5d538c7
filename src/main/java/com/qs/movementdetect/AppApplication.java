/*
 * Sets up the process-wide application: it fills the base class's static API addresses, storage
 * paths and service intent, creates each API interface once through apiManager(), and runs the
 * start-up login. login() calls ApiUser.init with the device ID, then off the main thread prunes
 * old cache folders, publishes the returned UserInitInfo through LiveData and starts AppService.
 * isConnected() and userInitInfo() read that LiveData, so they report nothing until the login
 * result has been delivered.
 */
package com.qs.movementdetect;

import android.Manifest;
import android.content.ComponentName;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.qs.baseframe.BaseApplication;
import com.qs.baseframe.model.ReqPermission;
import com.qs.baseframe.utils.NetManager;
import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.apis.service.ApiDetect;
import com.qs.movementdetect.apis.service.ApiDict;
import com.qs.movementdetect.apis.service.ApiUser;
import com.qs.movementdetect.model.UserInitInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

public class AppApplication extends BaseApplication {
    public static final int GPS_OFFSET_MAX = 2000;

    // 接口地址配置（基类中的静态字段）
    static {
        // The static block runs when the class is first loaded, before any instance code runs.
        // API_BASE and LATEST_VERSION_URL are both derived from the host, so changing the host
        // moves both of them.
        API_BASE_HOST = BuildConfig.API_BASE_HOST;
        API_BASE = API_BASE_HOST + "/lujian/";
        LATEST_VERSION_URL = String.format("%s/static/apks/lujian/version.json", API_BASE_HOST);
    }

    /**
     * Static and non-final, so other code can reassign it; imgUrl is concatenated from it once at
     * class load and does not follow later changes.
     */
    public static String QiNiuScope = "qslujian";
    public static String imgUrl = "http://" + QiNiuScope + ".img.example/";
    public static String gdepartment = "交警分局";
    public static String usingField = "";
    public static int gdetectornumber = 3;
    private static ApiUser apiUser;
    /**
     * lock_apiDect guards both apiDict and apiDetect, so the first creation of one waits for the
     * first creation of the other.
     */
    private static final Object lock_apiUser = new Object();
    private static ApiDict apiDict;
    private static final Object lock_apiDect = new Object();
    private static ApiDetect apiDetect;
    /**
     * Holds the last login result; it stays null until login() posts one, and that null is what
     * isConnected() tests.
     */
    private MutableLiveData<UserInitInfo> userInitInfo = new MutableLiveData<>();

    @Override
    public void onCreate() {
        // mInstance is assigned before super.onCreate(), so instance() already returns this object
        // while the base class initialises.
        mInstance = this;
        Thread.setDefaultUncaughtExceptionHandler(this);
        super.onCreate();
        AppService.SERVICE_INTENT.setComponent(new ComponentName(BuildConfig.APPLICATION_ID, AppService.class.getName()));

        //统一文件存放目录如下:
        //    -<program data storage path> -<uploadPath> -<filename>
        //    filepath = program_data_storage_path + tag + file_name;

        //android data目录
        File dir = getExternalFilesDir("");
        // getExternalFilesDir can return null when shared storage is unavailable; the path fields
        // are then left as the base class had them.
        if (dir != null) {
            DATA_STORAGE_PATH = dir.getPath() + File.separator;//android data目录
            uploadPath = new File(DATA_STORAGE_PATH, ".upload").getPath() + File.separator;//android data目录/.upload
        }
        //缓存目录
        dir = getExternalCacheDir();
        if (dir != null) {
            tmpPic = dir.getPath() + File.separator;
        }
        NetManager.install(this);
    }

    public static AppApplication instance() {
        return (AppApplication) mInstance;
    }

    @Override
    public ArrayList<ReqPermission> permissions() {
        ArrayList<ReqPermission> permissions = super.permissions();
        permissions.add(new ReqPermission("电话权限", Manifest.permission.READ_PHONE_STATE, "识别用户设备", true));
        permissions.add(new ReqPermission("WIFI权限", Manifest.permission.CHANGE_WIFI_STATE, "配置网络", true));
        permissions.add(new ReqPermission("WIFI权限", Manifest.permission.ACCESS_WIFI_STATE, "配置网络", true));
        permissions.add(new ReqPermission("存储权限", Manifest.permission.WRITE_EXTERNAL_STORAGE, "存储权限，以存取作业照片", true));
        permissions.add(new ReqPermission("存储权限", Manifest.permission.READ_EXTERNAL_STORAGE, "存储权限，以存取作业照片", true));
        permissions.add(new ReqPermission("拍照权限", Manifest.permission.CAMERA, "拍照权限", true));

        return permissions;
    }

    @Override
    public boolean enableUpgrade() {
        return true;
    }

    @Override
    public boolean enableGPS() {
        return true;
    }

    @Override
    public String qiniuScope() {
        return QiNiuScope;
    }

    @Override
    public boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    @Override
    public boolean isConnected() {
        return userInitInfo.getValue() != null;
    }

    public ApiUser apiUser() {
        // The outer test skips the lock once the instance exists. The inner test stops two threads
        // that both passed the outer test from creating it twice.
        if (apiUser == null) {
            synchronized (lock_apiUser) {
                if (apiUser == null) {
                    apiUser = apiManager().create(ApiUser.class);
                }
            }
        }
        return apiUser;
    }

    public ApiDict apiDict() {
        if (apiDict == null) {
            synchronized (lock_apiDect) {
                if (apiDict == null) {
                    apiDict = apiManager().create(ApiDict.class);
                }
            }
        }
        return apiDict;
    }

    public ApiDetect apiDetect() {
        if (apiDetect == null) {
            synchronized (lock_apiDect) {
                if (apiDetect == null) {
                    apiDetect = apiManager().create(ApiDetect.class);
                }
            }
        }
        return apiDetect;
    }

    @Override
    public Observable login() {
        return apiUser().init(Utils.getDeviceID(getBaseContext()))
                .map(new Function<UserInitInfo, UserInitInfo>() {
                    @Override
                    public UserInitInfo apply(UserInitInfo userInitInfo) throws Exception {
                        //清除过期缓存文件
                        File[] childDirs = Utils.listFiles(tmpPic);
                        if (childDirs != null && childDirs.length > 0) {
                            for (File file : childDirs) {
                                // The limit is 7 × 24 × 3600 × 1000 = 604,800,000 ms, which still
                                // fits in an int. A folder last modified eight days ago is
                                // removed; one modified six days ago stays.
                                if (System.currentTimeMillis() - file.lastModified() > 7 * 24 * 3600 * 1000) {//7天前
                                    Utils.removeFolder(file.getAbsolutePath());
                                }
                            }
                        }

                        //保存用户初始化信息
                        updateUserInfo(userInitInfo);
                        startService(AppService.SERVICE_INTENT);
                        return userInitInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                ;
    }

    public UserInitInfo userInitInfo() {
        return this.userInitInfo.getValue();
    }

    public LiveData<UserInitInfo> observUserInfo() {
        return this.userInitInfo;
    }

    public void updateUserInfo(@NonNull UserInitInfo userInitInfo) {
        this.userInitInfo.postValue(userInitInfo);
    }
}
