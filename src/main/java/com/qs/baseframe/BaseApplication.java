/*
 * Serves as the app's base Application. onCreate installs a crash handler, resolves storage paths,
 * and configures logging, RxJava error routing, analytics, preferences and the REST manager. It
 * also registers ActivityLifecycle so a crash can finish open activities. Subclasses supply login,
 * connection, debug, upgrade and upload-scope behaviour through the abstract methods. Account
 * credentials and other settings live in the default SharedPreferences behind getter and
 * saveConfig helpers, and a preference listener drops REST authorisation when a stored username or
 * password becomes empty. instance() exposes the object statically, but only after onCreate has
 * run.
 */
package com.qs.baseframe;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.preference.PreferenceManager;

import com.google.android.cameraview.Size;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;
import com.qs.baseframe.glide.Base64ModelLoader;
import com.qs.baseframe.glide.BaseModelLoader;
import com.qs.baseframe.model.ReqPermission;
import com.qs.baseframe.ui.LoginFragment;
import com.qs.baseframe.ui.UIBugReport;
import com.qs.baseframe.utils.DataFormatUtils;
import com.qs.baseframe.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.zalrafen.restfulapi.RestfullApiManager;

import io.reactivex.Observable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public abstract class BaseApplication extends Application implements Thread.UncaughtExceptionHandler {
    public final static String ACCOUNT_USERNAME_KEY = "account_username";
    public final static String ACCOUNT_PASSWORD_KEY = "account_password";
    public final static String NOTIFICATION_SOUND_KEY = "notification_sound";
    public final static String NOTIFICATION_VIBRATE_KEY = "notification_vibrate";
    public final static String PREF_ACCOUNT_SAVE_PWD = "PREF_ACCOUNT_SAVE_PWD";
    public final static String PREF_MSG_UNREAD_BADGE = "PREF_MSG_UNREAD_BADGE";
    public static final int MAX_TIMEOUT_NOTIFICATION_SHOWTIME = 60000;// 最大消息提示时显示时间
    protected static String API_BASE_HOST = "";
    /**
     * Concatenated once during class initialization, so later changes to API_BASE_HOST do not
     * reach API_BASE, which apiManager() reads on each call.
     */
    protected static String API_BASE = API_BASE_HOST + "/path/";
    public static String LATEST_VERSION_URL = API_BASE_HOST + "/path";
    public static String qiniuUploadTokenURL = "http://upload-token.example:6688/index/qn_token?scope=";
    /**
     * Default path; onCreate replaces it with the app-specific external files directory when one
     * is available.
     */
    public static String DATA_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".cpad_yibing/";
    protected static BaseApplication mInstance = null;
    public static float signImageSizeRate = 1.6f;
    public static Size photo_size = new Size(900, 1600);
    /**
     * Both paths are built from the default DATA_STORAGE_PATH. onCreate overwrites uploadPath
     * under the new storage path and tmpPic with the external cache directory, each only if that
     * directory is not null.
     */
    public static String tmpPic = DATA_STORAGE_PATH + ".tmpPic" + File.separator;
    public static String uploadPath = DATA_STORAGE_PATH + ".upload" + File.separator;
    public static SimpleDateFormat format_DateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static SimpleDateFormat format_Date = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat format_Time = new SimpleDateFormat("HH:mm:ss");
    protected SharedPreferences mSettings;
    /**
     * Kept as a strong field because SharedPreferences holds registered listeners only weakly, so
     * a listener held only in a local could be collected and stop firing.
     */
    protected final PreferenceListener mPreferenceListener = new PreferenceListener();

    @Override
    public void onCreate() {
        // Installed before super.onCreate so failures during the rest of start-up already reach
        // uncaughtException.
        Thread.setDefaultUncaughtExceptionHandler(this);

        super.onCreate();

        mInstance = this;
        // Appends the subclass scope to the static upload-token URL; onCreate runs once per
        // process, so the scope is added once.
        this.qiniuUploadTokenURL += qiniuScope();

        File file = getExternalFilesDir("");
        if (file != null) {
            this.DATA_STORAGE_PATH = file.getPath() + File.separator;
            this.uploadPath = new File(this.DATA_STORAGE_PATH, ".upload").getPath() + File.separator;
        }

        if ((file = this.getExternalCacheDir()) != null) {
            this.tmpPic = file.getPath() + File.separator;
        }

        PrettyFormatStrategy.Builder builder = PrettyFormatStrategy.newBuilder().showThreadInfo(false).methodCount(1).methodOffset(0).tag(getApplicationContext().getPackageName());
        if (isDebug()) {
            Logger.addLogAdapter(new AndroidLogAdapter(builder.build()) {
                @Override
                public boolean isLoggable(int priority, String tag) {
                    return true;
                }
            });
        }

        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                // RxJava wraps errors that have no subscriber to receive them; unwrapping lets the
                // checks below see the real cause.
                if (e instanceof UndeliverableException) {
                    e = e.getCause();
                }
                // Network and interruption errors are dropped silently, as is any type not matched
                // below, because the method simply returns.
                if ((e instanceof IOException) || (e instanceof SocketException)) {
                    return;
                }
                if (e instanceof InterruptedException) {
                    return;
                }
                if ((e instanceof NullPointerException) || (e instanceof IllegalArgumentException)) {
                    // Forwarded to the thread's handler. For a thread without its own handler, its
                    // ThreadGroup passes the error on to the default handler, which is this class,
                    // so the app reports it and exits.
                    Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    return;
                }
                if (e instanceof IllegalStateException) {
                    Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    return;
                }
            }
        });

        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        mSettings.registerOnSharedPreferenceChangeListener(mPreferenceListener);
        // Registered so uncaughtException can finish every open activity through
        // ActivityLifecycle.exit().
        registerActivityLifecycleCallbacks(ActivityLifecycle.instance());

        apiManager().config(this);
    }

    /**
     * Builds the list fresh on each call. Location entries are added only when enableGPS() returns
     * true, which it does not unless a subclass overrides it.
     */
    public ArrayList<ReqPermission> permissions() {
        ArrayList<ReqPermission> permissions = new ArrayList<>();
        permissions.add(new ReqPermission("存储权限", Manifest.permission.READ_EXTERNAL_STORAGE, "存取作业照片", true));
        permissions.add(new ReqPermission("存储权限", Manifest.permission.WRITE_EXTERNAL_STORAGE, "存取作业照片", true));
        permissions.add(new ReqPermission("WIFI访问权限", Manifest.permission.ACCESS_WIFI_STATE, "获取网络信息", true));
        if (enableGPS()) {
            permissions.add(new ReqPermission("定位权限", Manifest.permission.ACCESS_COARSE_LOCATION, "获取用户位置", true));
            permissions.add(new ReqPermission("定位权限", Manifest.permission.ACCESS_FINE_LOCATION, "获取用户位置", true));
        }
        return permissions;
    }

    public void showLogin(FragmentManager fragmentManager) {
        LoginFragment.show(fragmentManager);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here, before any class from a secondary dex file is loaded, including during
        // onCreate.
        MultiDex.install(this);
    }

    public abstract <T> Observable<T> login();
    public abstract boolean isConnected();
    public abstract boolean isDebug();
    public abstract boolean enableUpgrade();
    public abstract String qiniuScope();

    @Override
    public void onTerminate() {
        super.onTerminate();
        mSettings.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
    }

    public boolean enableGPS() {
        return false;
    }

    /**
     * Overrides Context.sendBroadcast so intents go through LocalBroadcastManager and reach only
     * receivers registered in this process, such as for the relogin action in checkLogin.
     */
    public void sendBroadcast(final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Order matters: log and report first, then finish tracked activities and show the bug
        // report, and only then kill the process, since nothing after killProcess is sure to run.
        Logger.e("uncaughtException:" + Utils.getExceptionInfo(throwable));
        MobclickAgent.reportError(this, throwable);
        ActivityLifecycle.instance().exit();
        UIBugReport.show(BaseApplication.this, throwable);
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    private class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Runs on any write of either key. Authorisation is reset when either stored value is
            // empty, including after one is removed, since getString then returns the empty
            // default.
            if (ACCOUNT_USERNAME_KEY.equals(key) || ACCOUNT_PASSWORD_KEY.equals(key)) {
                String username = mSettings.getString(ACCOUNT_USERNAME_KEY, "");
                String password = mSettings.getString(ACCOUNT_PASSWORD_KEY, "");
                if (TextUtils.isEmpty(username)
                        || TextUtils.isEmpty(password)) {
                    apiManager().authNone();
                }
            }
        }
    }

    public static RestfullApiManager apiManager() {
        return RestfullApiManager.getInstance(API_BASE);
    }

    /**
     * Returns true if the subclass reports a connection; otherwise asks local receivers to prompt
     * a new login through the ACT_RELOGIN broadcast and returns false.
     */
    public boolean checkLogin() {
        if (isConnected()) {
            return true;
        }
        sendBroadcast(new Intent("ACT_RELOGIN"));
        return false;
    }

    public String getUsername() {
        return mSettings.getString(ACCOUNT_USERNAME_KEY, "");
    }

    public void setUsername(String username) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(ACCOUNT_USERNAME_KEY, username);
        // apply() writes asynchronously, but the in-memory value is visible to getters at once and
        // the listener fires for this key.
        editor.apply();
    }

    public String getPassword() {
        return mSettings.getString(ACCOUNT_PASSWORD_KEY, "");
    }

    public void setPassword(String password) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(ACCOUNT_PASSWORD_KEY, password);
        editor.apply();
    }

    public BaseApplication saveConfig(String key, String value) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(key, value);
        editor.apply();
        return this;
    }

    public BaseApplication saveConfig(String key, int value) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(key, value);
        editor.apply();
        return this;
    }

    public BaseApplication saveConfig(String key, boolean value) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(key, value);
        editor.apply();
        return this;
    }

    public BaseApplication saveConfig(String key, float value) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putFloat(key, value);
        editor.apply();
        return this;
    }

    /**
     * Overload resolution picks the String, int, boolean and float versions for those types, so
     * saveConfig("k", 5) stores an int. Boxed values and other objects, such as a list, fall here
     * and are stored as JSON text.
     */
    public BaseApplication saveConfig(String key, Object value) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(key, DataFormatUtils.objToJson(value));
        editor.apply();
        return this;
    }

    /**
     * Reads JSON saved by saveConfig(String, Object); a missing key passes null to the parser.
     */
    public <T> T getConfig(String key, Class<T> classType) {
        String json = getConfigString(key, null);
        return DataFormatUtils.jsonToObj(json, classType);
    }

    public String getConfigString(String key, String defVal) {
        return mSettings.getString(key, defVal);
    }

    public int getConfigInt(String key, int defVal) {
        return mSettings.getInt(key, defVal);
    }

    public float getConfigFloat(String key, float defVal) {
        return mSettings.getFloat(key, defVal);
    }

    public boolean getConfigBool(String key, boolean defVal) {
        return mSettings.getBoolean(key, defVal);
    }

    /**
     * Returns a new list per call; subclasses can override it to add their own loaders alongside
     * the Base64 one.
     */
    public ArrayList<BaseModelLoader> glideLoaders() {
        ArrayList<BaseModelLoader> loaders = new ArrayList<>();
        loaders.add(new Base64ModelLoader());
        return loaders;
    }

    /**
     * Null until onCreate has assigned mInstance.
     */
    public static BaseApplication instance() {
        return mInstance;
    }
}
