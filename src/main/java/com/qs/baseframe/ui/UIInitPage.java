/*
 * Runs the startup gate before the main page: it requests the permissions the application lists,
 * can check a server for a newer version and download and install it, then either opens the main
 * page or shows the login dialog. onCreate presses the retry button once to start checkPermission.
 * Each later stage reports failure through onError, which shows the same button so the chain
 * restarts from the top. Login outcomes arrive as an ACT_LOGIN broadcast or through
 * onActivityResult, and mIsRelogin decides whether success opens the main page or only returns
 * RESULT_OK to the caller.
 */
package com.qs.baseframe.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.qs.baseframe.BaseApplication;
import com.qs.baseframe.R;
import com.qs.baseframe.model.IntentAction;
import com.qs.baseframe.model.Version;
import com.qs.baseframe.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.zalrafen.restfulapi.utils.RxHelper;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;

import rxhttp.wrapper.entity.Progress;

public class UIInitPage extends BaseActivity {
    /**
     * Request code that onActivityResult treats as a login result; other codes go to the
     * superclass.
     */
    public static final int LOGIN_REQUEST_CODE = 1;

    private TextView mTextView;
    private Button btn_retry;
    /**
     * Read from the "relogin" extra; when true, a successful login sets RESULT_OK and closes
     * instead of starting the main page.
     */
    private boolean mIsRelogin;
    /**
     * Set from the update check and read by download() for the file URL.
     */
    private Version lastestVersion;
    /**
     * newVersionFile and newApkUri are set together only after a download succeeds; updateLocal
     * installs from newApkUri whenever newVersionFile still exists on disk.
     */
    private File newVersionFile;
    private Uri newApkUri;
    /**
     * Created lazily on the first download progress event and reused after that.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system only brought an existing task to the front, this instance finishes at
        // once so the running flow is not repeated.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        // Already connected: skip permissions, update and login and go straight to the main page.
        if (BaseApplication.instance().isConnected()) {
            startActivity(new Intent(IntentAction.ACT_PAGE_MAIN));
            onBackPressed();
            return;
        } else {
            setContentView(R.layout.layout_init_page);
            if (getIntent() != null) mIsRelogin = getIntent().getBooleanExtra("relogin", false);
            mTextView = findViewById(R.id.tv_msg);
            btn_retry = findViewById(R.id.btn_retry);
            btn_retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkPermission();
                }
            });
            // Starts the permission, update and login chain immediately, using the same path a
            // later retry tap will take.
            btn_retry.performClick();
            // Subscribes to the login result broadcast handled in onReceiveBroadcast.
            registReceiver("ACT_LOGIN");
        }
    }

    @Override
    protected void onReceiveBroadcast(Intent intent) {
        if (null != intent && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "ACT_LOGIN":
                    // 登录结果
                    loginResult(intent.getBooleanExtra("ACT_LOGIN_result", false));
                    break;
            }
        }

    }

    /**
     * First stage of the chain. It also runs again from onRequestPermissionsResult, so after the
     * user answers the system prompt the whole sequence continues from here.
     */
    private void checkPermission() {
        btn_retry.setVisibility(View.GONE);
        mTextView.setText("正在检查权限...");

        try {
            // A SecurityException from this helper is treated as missing permissions: its message
            // is shown and the chain stops until retry.
            Utils.requestPermissions(UIInitPage.this,
                    BaseApplication.instance().permissions(), IntentAction.REQUEST_CODE_PERMISSION);
        } catch (SecurityException e) {
            mTextView.setText("应用缺少必要权限：\n\n" + e.getMessage() + "\n\n请开启权限并点击重试");
            btn_retry.setVisibility(View.VISIBLE);
            return;
        }

        // The application's enableUpgrade flag picks between going straight to login or main and
        // running the update flow first.
        if (!BaseApplication.instance().enableUpgrade()) {
            start();
        } else {
            updateLocal();
        }

    }

    private void updateLocal() {
        // A file from an earlier successful download in this activity is installed again, and
        // retry shows so a dismissed installer can be reopened; retry runs checkPermission and
        // reaches this branch again.
        if (null != newVersionFile && newVersionFile.exists()) {  // 安装新版本apk
            Utils.installApk(UIInitPage.this, newApkUri);
            mTextView.setText("安装应用更新中...\n点击重试");
            btn_retry.setVisibility(View.VISIBLE);
        } else {// 检查更新
            startCheckUpdate();
        }
    }

    /**
     * Shared failure handler: logs the throwable, shows the message and makes retry visible so the
     * user can restart the chain.
     */
    private void onError(Throwable t, String msg) {
        Logger.e(t, msg);
        mTextView.setText(msg);
        btn_retry.setVisibility(View.VISIBLE);
    }

    private void start() {
        btn_retry.setVisibility(View.GONE);
        // Connected means login is already done: relogin callers get RESULT_OK, others get the
        // main page, and this page then closes.
        if (BaseApplication.instance().isConnected()) {
            if (mIsRelogin) {
                setResult(RESULT_OK);
            } else {
                startActivity(new Intent(IntentAction.ACT_PAGE_MAIN));
            }
            onBackPressed();
        } else {
            mTextView.setText("");
            // The login UI is a fragment from the application; its outcome returns through the
            // ACT_LOGIN broadcast, which calls start() again.
            BaseApplication.instance().showLogin(getSupportFragmentManager());
        }
    }

    private void startCheckUpdate() {
        mTextView.setText("正在检查更新...");

        // Fetches the latest Version from the server and compares its version number with the
        // installed version code.
        RxHelper.get(BaseApplication.LATEST_VERSION_URL, Version.class,
                UIInitPage.this).subscribe(new Consumer<Version>() {
            @Override
            public void accept(Version version) throws Exception {
                int locVersion = Utils.getVerCode(UIInitPage.this);
                lastestVersion = version;
                // Only a strictly higher remote number triggers the upgrade; for example remote 12
                // against local 12 goes on to start().
                if (lastestVersion.version > locVersion) {
                    mTextView.setText("发现新版本，请升级...");
                    AlertDialog.Builder builder = new AlertDialog.Builder(UIInitPage.this).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            download();
                        }
                    });
                    builder.setMessage("发现新版本， 请点击确定按钮升级\n\n升级日志：\n\n" + lastestVersion.update_log);
                    // The dialog can't be cancelled, so the only way forward from a newer version
                    // is to download it.
                    builder.setCancelable(false);
                    builder.show();
                } else {
                    start();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                onError(throwable, "检查更新失败\n请稍后重试");
            }
        });
    }

    private void download() {
        // The APK is always written to the same name under tmpPic, so any leftover copy is deleted
        // before downloading.
        String path = BaseApplication.tmpPic + "new.apk";
        File f = new File(path);
        if (f.exists()) f.delete();

        // The query string is the current time in milliseconds masked to its low 16 bits, a number
        // from 0 to 65535, so the URL usually differs between attempts.
        RxHelper.download(lastestVersion.url + lastestVersion.file_name + "?" + ((System.currentTimeMillis() & 0xFFFF)),
                path, new Consumer<Progress>() {
                    // Divisor from bytes to the displayed unit. It is a field of this consumer, so
                    // the value set on the first event holds for every later one.
                    int scale = 1;
                    @Override
                    public void accept(Progress progress) throws Exception {
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(UIInitPage.this);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setIndeterminate(false);
                            progressDialog.setCancelable(false);
                            progressDialog.setInverseBackgroundForced(false);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setTitle("下载中...");
                            float max = progress.getTotalSize();
                            String unit = "B";
                            // Chooses the unit from the total size. For 5,242,880 bytes, both
                            // checks pass: scale becomes 1,048,576, max 5 and the unit MB. A later
                            // current size of 2,621,440 then shows as 2 of 5.
                            if (max > 1024) {
                                scale *= 1024;
                                max /= 1024;
                                unit = "KB";
                            }
                            if (max > 1024){
                                scale *= 1024;
                                max /= 1024;
                                unit = "MB";
                            }
                            progressDialog.setProgressNumberFormat("%1d " + unit + " / %1d " + unit);
                            progressDialog.setMax((int) max);
                            progressDialog.show();
                        }
                        progressDialog.setProgress((int) (progress.getCurrentSize()/scale));
                    }
                }, UIInitPage.this)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        try {
                            // s is the local path of the finished download.
                            File file = new File(s);
                            mTextView.setText("正在准备更新...");

                            // From Android Q on, the APK is copied into Downloads and the returned
                            // Uri is used; older versions get a Uri for the file in place from
                            // Utils.getUri.
                            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                                newApkUri = Utils.copyToDownloads(file, null,
                                        "application/vnd.android.package-archive");
                            }
                            else {
                                newApkUri = Utils.getUri(UIInitPage.this, file);
                            }

                            newVersionFile = file;
                            mTextView.setText("正在安装更新...");
                            // With newVersionFile now set, updateLocal takes its install branch.
                            updateLocal();

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                        catch (IOException e) {
                            onError(e, "安装文件生成失败");
                            // The IOException is also reported to the analytics service.
                            MobclickAgent.reportError(UIInitPage.this, e);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onError(throwable, "下载更新失败\n请联系管理员");
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    public void loginResult(boolean success) {
        // The success flag is not used; start() decides from BaseApplication's connection state.
        start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == LOGIN_REQUEST_CODE) {
            // A successful login opens the main page for a first launch, or hands RESULT_OK back
            // to the relogin caller, and then closes.
            if (resultCode == RESULT_OK) {
                if (!mIsRelogin) {
                    startActivity(new Intent(IntentAction.ACT_PAGE_MAIN));
                } else {
                    setResult(RESULT_OK);
                }
                onBackPressed();
            } else if (mIsRelogin) {
                onBackPressed();
            } else if (resultCode == RESULT_CANCELED && resultData != null) sendLoginFailureMessage(resultData);
        } else {
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    /**
     * 登录失败信息回调
     */
    private void sendLoginFailureMessage(Intent resultData) {
        // Shows the "message" extra from the failed login, or a default text when it is missing or
        // empty, and reveals retry.
        String info = resultData.getStringExtra("message");
        if (TextUtils.isEmpty(info)) info = "登录失败";
        Utils.showToast(info);
        mTextView.setText(info);
        btn_retry.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Restarts the chain whatever the request code or grant results are; checkPermission works
        // out again what is still missing.
        checkPermission();
    }
}
