/*
 * Runs the app's background service in the foreground with a status-bar notification. It also
 * holds records, pictures and picture descriptions in static fields, so they live as long as the
 * process rather than the service.
 */
package com.qs.movementdetect;

import android.app.Notification;
import android.content.Intent;
import android.os.Build;

import com.qs.baseframe.BaseService;
import com.qs.movementdetect.model.PagedDrList;
import com.qs.movementdetect.model.Picture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppService extends BaseService {
    public static PagedDrList detectrecordList = new PagedDrList();
    public static Map<Integer, ArrayList<Picture>> picMap = new HashMap<Integer, ArrayList<Picture>>();
    public static List<String> cache_descdescription = new ArrayList<>();
    public static Map<Integer, String> picDescMap = new HashMap<Integer, String>();//PictureDesc code desc
    /**
     * One Picture per String key; putting a second picture under the same key replaces the first.
     */
    public static Map<String, Picture> TMP_PICTURE = new HashMap<>();//保存每个检测项的单张照片

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int r = super.onStartCommand(intent, flags, startId);

        //状态栏通知
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("后台作业传输")
                .setSmallIcon(R.mipmap.ic_launcher_round);
        // From Android 8.0 a notification without a channel is not shown, so the base class's
        // CHANNEL_ID is attached on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }
        //设置成前台服务
        startForeground(1, builder.build());
        return r;
    }
}
