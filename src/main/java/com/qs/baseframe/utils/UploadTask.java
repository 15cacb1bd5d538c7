/*
 * Drains a queue of UploadInfo items on a worker thread, uploading each existing source file to
 * Qiniu under its destination path and deleting the local file on success. run blocks on take, and
 * uploadWithQiniu waits up to 60 s for the asynchronous result. A failed item is put back on the
 * queue by the completion callback or by the catch blocks. After each item a notification shows
 * how many items are still queued, and repeated timeouts raise a second, throttled notification.
 * The queue and the UploadManager are static, so all instances share them.
 */
package com.qs.baseframe.utils;

import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.orhanobut.logger.Logger;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.FileRecorder;
import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qs.baseframe.BaseApplication;
import com.qs.baseframe.BaseService;
import com.qs.baseframe.model.UploadInfo;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class UploadTask implements Runnable {
    /**
     * Replaced on every constructor call, so the last queue passed is the one all instances use.
     */
    private static BlockingQueue<UploadInfo> upload_queue;
    /**
     * Created on the first upload and reused afterwards; its resume records stay in the folder of
     * that first file.
     */
    private static UploadManager uploadManager;
    private final BaseService mService;
    /**
     * Fetched lazily and reused for later uploads until it is cleared as invalid.
     */
    private String qiniuUploadToken;
    /**
     * taskSize is the queue length last seen; oldsize is the length last shown, used to skip
     * redundant notification updates.
     */
    private int taskSize = 0;
    private int oldsize = 0;
    /**
     * Counts completions with status -1001; at 5 the timeout notification is requested and the
     * count starts again.
     */
    private int timeoutTotal = 0;
    /**
     * Time in milliseconds when the timeout notification was last shown; 0 when none has been
     * shown.
     */
    private long lastShowTimeout = 0;
    /**
     * The item being uploaded; the catch blocks read it to re-queue it, and the completion
     * callback clears it only if it is still the same item.
     */
    private UploadInfo currentTask;

    public UploadTask(BlockingQueue queue, BaseService service) {
        UploadTask.upload_queue = queue;
        this.mService = service;
    }

    /**
     * A null item is ignored. put blocks while a bounded queue is full, and if it is interrupted
     * the item is not queued. In both cases the task notification is refreshed.
     */
    public void adduploadtask(UploadInfo uploadInfo) {
        if (uploadInfo == null)
            return;
        try {
            upload_queue.put(uploadInfo);
        } catch (InterruptedException ignored) {

        }
        startUploadOnNewRun();
    }

    /**
     * Skips when nothing is queued or the count equals the one last shown, so counts of 3, 3 and 2
     * post notifications for 3 and 2 only. oldsize changes only after a successful send, so a
     * failed send is tried again on the next call.
     */
    public void updateTaskNotif() {
        if (taskSize == 0 || taskSize == oldsize)
            return;
        NotificationCompat.Builder notif = new NotificationCompat.Builder(mService);
        try {
            String note = taskSize + "个文件正在上传中，请保持网络畅通以保证文件上传完成";
            notif.setTicker(note).setContentTitle(note);
            notif.setContentText("请耐心等待" + taskSize + "个上传任务完成");
            notif.setSmallIcon(android.R.drawable.stat_sys_upload);
            mService.sendFTPNotification(326379, notif.getNotification());
            oldsize = taskSize;
        } catch (Exception e) {
            Logger.e(e, "UploadTask updateTaskNotif error");
        }
    }

    /**
     * Shows at most once per 60,000 ms: if it was shown at time t, any call before t + 60 s
     * returns early.
     */
    public void updateTimeoutNotif() {
        long cur = System.currentTimeMillis();
        if (cur - lastShowTimeout < 1 * 60 * 1000)
            return;
        NotificationCompat.Builder notif = new NotificationCompat.Builder(mService);
        try {
            notif.setTicker("文件上传任务超时").setContentTitle("文件上传任务超时");
            notif.setContentText("当前网络状况较差，请及时更换网络");
            notif.setSmallIcon(android.R.drawable.stat_notify_error);
            notif.setAutoCancel(true);
            mService.sendFTPNotification(234567, notif.getNotification());
            lastShowTimeout = cur;
        } catch (Exception e) {
            Logger.e(e, "UploadTask updateTimeoutNotif error");
        }
    }

    /**
     * On an empty queue the notification is removed and both counts are reset, so the next item is
     * shown even if its count of 1 matches an earlier one.
     */
    private void startUploadOnNewRun() {
        if (upload_queue.size() > 0) {
            taskSize = upload_queue.size();
            updateTaskNotif();
        } else {
            mService.deleteNotification(326379);
            taskSize = 0;
            oldsize = 0;
        }
    }

    private void uploadWithQiniu(File f, String mark) {
        try {
            // A token request is made only when none is cached, for example on the first upload or
            // after the callback cleared the token.
            if (qiniuUploadToken == null) {
                qiniuUploadToken = HttpRequest.getRequest(BaseApplication.qiniuUploadTokenURL);
            }
            if (Utils.validIsNull(qiniuUploadToken)) {
                Logger.e("qiniu上传凭证生成错误");
                // Re-queued and the empty token dropped, so the item is tried again with a new
                // token request.
                qiniuUploadToken = null;
                adduploadtask(currentTask);
                return;
            }
            //断点续传记录保存在文件所在目录
            if (uploadManager == null) {
                // The parent folder of the current file becomes the record folder for the whole
                // life of the shared manager.
                String path = f.getParent();
                FileRecorder recorderPre = new FileRecorder(path);
                // Record names ignore the key and depend only on the file name: a.mp4 gives
                // .a.mp4.up, so two files with the same name map to the same record name.
                KeyGenerator keyGenerator = new KeyGenerator() {
                    @Override
                    public String gen(String key, File file) {
                        return gen(key, file.getName());
                    }

                    @Override
                    public String gen(String key, String fileName) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(".").append(fileName).append(".up");
                        return sb.toString();
                    }
                };
                //实例化配置类，添加配置选项
                Configuration config = new Configuration.Builder().
                        useConcurrentResumeUpload(true). //分片并发上传
                                concurrentTaskCount(10). //并发任务个数
                                resumeUploadVersion(Configuration.RESUME_UPLOAD_VERSION_V2).
                                chunkSize(512 * 1024). //分块大小 512K
                                putThreshold(2 * 1024 * 1024). //超过此域值即执行分片文件上传
                                connectTimeout(30). //链接超时 30秒
                                responseTimeout(60). //服务器响应超时 60秒
                                retryMax(3).
                                recorder(recorderPre, keyGenerator).
                                build();
                //初始化上传对象，只实例化一次
                uploadManager = new UploadManager(config);
            }
            // The latch turns the asynchronous put into a blocking call. After 60 s the loop moves
            // on even if the callback has not fired yet; a later callback still acts on its own task.
            final UploadInfo task = currentTask;
            final CountDownLatch countWait = new CountDownLatch(1);
            // mark, the item's destination path, is the key the file is stored under.
            uploadManager.put(f.getPath(), mark, qiniuUploadToken, new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo rinfo, JSONObject response) {
                    Logger.d("uploadWithQiniu--->complete:" + key + "\n" + rinfo + "\n" + response);
                    // task is the item this put was made for, even when the result comes after the
                    // wait ended and the loop has taken the next one.
                    if (task == null)
                        return;
                    if (rinfo.isOK()) {
                        File uploadFile = new File(task.getSourcefilepath());
                        if (uploadFile.exists()) {
                            uploadFile.delete();
                        }
                    } else {
                        if (rinfo.statusCode == 401 || rinfo.statusCode == -5)
                            qiniuUploadToken = null;//凭证失效，清除旧凭证，下次使用新凭证上传
                        // && binds tighter than ||, so a failed item is re-queued when needRetry
                        // is true or its code is neither -6 nor -3. For example, a 401 result
                        // clears the token above and is re-queued here.
                        if (rinfo.needRetry() || rinfo.statusCode != -6 && rinfo.statusCode != -3)
                            adduploadtask(task);
                        Logger.e("uploadWithQiniu--->" + key + "\n" + rinfo.toString() + "\n" + response);
                    }
                    // Checked for every result, successful or not.
                    if (rinfo.statusCode == -1001) {
                        timeoutTotal++;
                        Logger.d("uploadWithQiniu time out:" + timeoutTotal);
                        if (timeoutTotal >= 5) {
                            updateTimeoutNotif();
                            timeoutTotal = 0;
                        }
                    }
                    if (currentTask == task)
                        currentTask = null;
                    countWait.countDown();
                }
            }, null);
            // The return value is ignored, so a wait that times out is treated like one that
            // completed.
            countWait.await(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            Logger.e(e, "uploadWithQiniu error.");
            // Any exception, including a failed token request, re-queues the current item;
            // adduploadtask ignores null.
            adduploadtask(currentTask);
        }
        // Cleared here as well, because the callback may not have fired within the wait.
        currentTask = null;
        startUploadOnNewRun(); //处理下一个上传操作
    }

    @Override
    public void run() {
        // The worker returns without taking anything when no Qiniu scope is set and the service
        // has no FTP value, leaving queued items in place.
        if (TextUtils.isEmpty(BaseApplication.instance().qiniuScope()) && mService.FTP == null)
            return;
        while (true) {
            try {
                // take blocks until an item is queued, so the loop idles without polling.
                currentTask = upload_queue.take();
                if (currentTask != null) {
                    File f = new File(currentTask.getSourcefilepath());
                    // An item whose source file no longer exists is dropped without an upload.
                    if (f.exists()) {
                        uploadWithQiniu(f, currentTask.getDestfilepath());
                        currentTask = null;
                    } else {
                        currentTask = null;
                        startUploadOnNewRun(); //处理下一个上传操作
                        continue;
                    }
                } else {
                    if (timeoutTotal == 0 && System.currentTimeMillis() - lastShowTimeout >= BaseApplication.MAX_TIMEOUT_NOTIFICATION_SHOWTIME) {
                        mService.deleteNotification(234567);
                        Logger.d("UploadTask delete notification");
                        lastShowTimeout = 0;
                        timeoutTotal = 0;
                    }
                    Logger.d("UploadTask 上传队列已完成");
                    continue;
                }
            } catch (Exception e) {
                // Interruptions are not reported and do not end the loop; other errors go to the
                // log and to MobclickAgent before the item is re-queued.
                if (!(e instanceof InterruptedException)){
                    Logger.e(e, "UploadTask error");
                    MobclickAgent.reportError(mService, e);
                }
                adduploadtask(currentTask);
                currentTask = null;
            }
            // Refreshes the count after each item and removes the notification once the queue is
            // empty.
            startUploadOnNewRun(); //处理下一个上传操作
        }
    }
}
