/*
 * Hands the measurement to an external app instead of talking to a device. startDetect first makes
 * sure that app is installed and not older than the APK bundled in assets. It then launches the
 * app's main activity for result with request code 300 and the plate number. stopDetect(boolean,
 * Bundle) takes the returned Bundle, reports three readings and the mean to the listener, and
 * finishes through onExhaustDetectResult. The command and read hooks return empty frames or do
 * nothing, because no bytes are exchanged.
 */
package com.qs.movementdetect.exhdetect.impl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.AppApplication;
import com.qs.movementdetect.exhdetect.IExhOpaqueDetect;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

/**
 * 凯恩 (外部APP)
 */
public class ExhOpaqueDetectKaiEn extends IExhOpaqueDetect {
    public static final String KAIAN_PACKAGE = "com.selmeria.auto";
    public static final String KAIAN_CLASS_UI = KAIAN_PACKAGE + ".MainActivity";

    /**
     * 安装包不存在或版本低于内置安装包时，安装内置安装包并返回 false
     */
    public static boolean checkApk(Activity activity) {
        // Both streams are closed in the finally block on every return path.
        InputStream in = null;
        OutputStream out = null;
        try {
            int ver = 0;
            PackageManager pm = activity.getPackageManager();
            PackageInfo pi = null;
            try {
                // A missing package leaves ver at 0; an unresolvable main activity is caught
                // silently too, with ver already set.
                pi = pm.getPackageInfo(KAIAN_PACKAGE, PackageManager.GET_ACTIVITIES);
                ver = pi.versionCode;
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName(KAIAN_PACKAGE, KAIAN_CLASS_UI);
                ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
                if (resolveInfo == null || resolveInfo.activityInfo == null) {
                    throw new ActivityNotFoundException();
                }
            } catch (PackageManager.NameNotFoundException e) {
            } catch (ActivityNotFoundException e) {
            }

            // The bundled APK is copied from assets to a temp file, replacing any old copy, so
            // that its version can be read.
            File apkFile = new File(AppApplication.tmpPic + "exh_kaien.apk");
            if (apkFile.exists()) {
                apkFile.delete();
            }
            try {
                out = new FileOutputStream(apkFile);
                in = activity.getAssets().open("exh_kaien.apk");
                byte[] data = new byte[4096];
                int i = -1;
                while ((i = in.read(data)) != -1) {
                    out.write(data, 0, i);
                }
                out.flush();
                PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                // Installs when the archive can't be parsed or the bundled versionCode is higher,
                // e.g. installed 5 and bundled 6 installs and returns false, while equal versions
                // return true.
                if (packageInfo == null || packageInfo.versionCode > ver) {
                    Uri uri = Utils.copyToDownloads(apkFile, null, "application/vnd.android.package-archive");
                    apkFile.delete();
                    if (!Utils.installApk(activity, uri)) {
                        Utils.showToast("");
                    }
                    // Returns false even after an install was started, so the caller aborts this
                    // run.
                    return false;
                }
            } catch (IOException e) {
                Utils.showToast("");
                MobclickAgent.reportError(activity, e);
                return false;
            }
            return true;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }

        }
    }

    String platenumber;

    public ExhOpaqueDetectKaiEn(Context context, String platenumber) {
        super(context);
        this.platenumber = platenumber;
    }

    @Override
    public void startDetect() {
        // mContext must be an Activity here, or the cast throws ClassCastException.
        if (!checkApk((Activity) mContext)) {
            // last_error is set first so stopDetect() keeps it rather than replacing it with a
            // generic one.
            last_error = new Exception("");
            detectComplete = false;
            this.stopDetect();
            return;
        }
        resetData();
        this.resetStep();
        last_error = null;
        Intent intent = new Intent();
        final Bundle bundle = new Bundle();
        bundle.putString("", this.platenumber);
        // The GetExample extra follows the host app's debug flag.
        bundle.putBoolean("GetExample", AppApplication.instance().isDebug());
        bundle.putString("Auto650", "9902");
        intent.setAction(Intent.ACTION_VIEW);
        intent.setClassName(KAIAN_PACKAGE, KAIAN_CLASS_UI);
        intent.putExtras(bundle);
        try {
            ((Activity) mContext).startActivityForResult(intent, 300);
        } catch (ActivityNotFoundException e) {
            // If the activity can't be started, the run ends as a failure with the cause attached.
            last_error = new Exception("", e);
            this.stopDetect();
        }
    }

    @Override
    public void stopDetect() {
        // Stopping without a recorded error gets a generic one, and this path always reports
        // failure.
        if (last_error == null) {
            last_error = new Exception("");
        }
        stopDetect(false, null);
    }

    public void stopDetect(boolean result, Bundle bundle) {
        // When result is true the bundle must be non-null; any missing key reads as 0.
        detectComplete = result;
        if (result) {
            detectCount = 1;
            // Each reading overwrites t_absorption and goes to the listener with counts 1, 2 and 3
            // in turn.
            t_absorption = bundle.getFloat("FirstNumb", 0);
            mListener.onExhDataResult(detectCount, t_absorption, 0);
            detectCount = 2;
            t_absorption = bundle.getFloat("SecondNumb", 0);
            mListener.onExhDataResult(detectCount, t_absorption, 0);
            detectCount = 3;
            t_absorption = bundle.getFloat("ThirdNumb", 0);
            mListener.onExhDataResult(detectCount, t_absorption, 0);
            absorption = bundle.getFloat("Mean", 0);
            // When the third reading and the mean are both 0, every bundle key is shown with its
            // string value in a long toast.
            if (t_absorption == 0 && absorption == 0) {
                StringBuilder sb = new StringBuilder();
                Set<String> keys = bundle.keySet();
                for (String key : keys) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(key);
                    sb.append(bundle.getString(key));
                }
                Toast.makeText(mContext, sb.toString(), Toast.LENGTH_LONG).show();
            }
        }
        // Reports the completion flag set above, true only when a result bundle was handled.
        onExhaustDetectResult(detectComplete);
    }

    @Override
    protected byte[] commandCalibrate() {
        // Empty frames for every command hook, since the external app performs the measurement.
        return new byte[]{};
    }

    @Override
    protected byte[] commandClearMax() {
        return new byte[]{};
    }

    @Override
    public boolean preConnect() {
        return false;
    }

    @Override
    protected boolean responseStatusBusy(byte[] datas) {
        return false;
    }

    @Override
    protected int getDataBufferLen() {
        // No reply buffer is expected.
        return 0;
    }

    @Override
    protected byte[] commandReadMax() {
        return new byte[]{};
    }

    @Override
    protected byte[] commandReadData() {
        return new byte[]{};
    }

    @Override
    protected void readDetectDatas(byte[] datas) {

    }
}
