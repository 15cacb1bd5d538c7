/*
 * Runs a free-acceleration exhaust opacity test for one vehicle, passed in as "detectBasic", and
 * fills that record's result_faopasmoke with the findings. Once the service connects, the activity
 * loads the detection config, which picks one of two modes. In manual mode three typed values are
 * averaged. In device mode initDevice builds a meter driver and a Bluetooth or TCP connector from
 * saved preferences. Connector events go to the driver, and the driver calls back into this
 * activity's listener methods with stage tips, live readings, per-run results and completion.
 * Completion sets the pass/fail conclusion and saves it through the API, while in_detecting blocks
 * leaving and re-initialising during a run.
 */
package com.qs.movementdetect.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qs.baseframe.apis.ApiObserver;
import com.qs.baseframe.apis.ResourceObserver;
import com.qs.baseframe.ui.BaseFormActivity;
import com.qs.baseframe.utils.RxTimer;
import com.qs.baseframe.utils.Utils;
import com.qs.baseframe.utils.rxbus.MsgEvent;
import com.qs.baseframe.utils.rxbus.RxBus;
import com.qs.movementdetect.AppApplication;
import com.qs.movementdetect.AppService;
import com.qs.movementdetect.R;
import com.qs.movementdetect.exhdetect.IExhOpaqueDetect;
import com.qs.movementdetect.exhdetect.impl.ExhOpaqueDetectChiDa5000;
import com.qs.movementdetect.exhdetect.impl.ExhOpaqueDetectFLB100;
import com.qs.movementdetect.exhdetect.impl.ExhOpaqueDetectHaiTeng480BT;
import com.qs.movementdetect.exhdetect.impl.ExhOpaqueDetectKaiEn;
import com.qs.movementdetect.exhdetect.impl.ExhOpaqueDetectLaoYing7004;
import com.qs.movementdetect.exhdetect.impl.ExhOpaqueDetectLinGeManShouChi;
import com.qs.movementdetect.exhdetect.impl.ExhOpaqueDetectMKT602;
import com.qs.movementdetect.exhdetect.impl.ExhOpaqueDetectMingQuan200;
import com.qs.movementdetect.exhdetect.impl.ExhOpaqueDetectMingQuan203;
import com.qs.movementdetect.exhdetect.impl.ExhOpaqueDetectNanhuaT6;
import com.qs.movementdetect.exhdetect.impl.ExhOpaqueDetectNanhuaT6P;
import com.qs.movementdetect.exhdetect.impl.ExhOpaqueDetectRuiYiZiKong6000;
import com.qs.movementdetect.exhdetect.impl.ExhOpaqueDetectShengweiSV5Y;
import com.qs.movementdetect.exhdetect.impl.ExhOpaqueDetectShengweiSV5YX;
import com.qs.movementdetect.exhdetect.impl.ExhOpaqueDetectTongChuang;
import com.qs.movementdetect.exhdetect.impl.ExhOpaqueDetectYuWei700;
import com.qs.movementdetect.model.ConfigExhDetect;
import com.qs.movementdetect.model.DetectBasic;
import com.qs.movementdetect.model.DetectRecord;
import com.qs.movementdetect.model.SavedBluetoothDevice;
import com.qs.movementdetect.model.process.DetectProcessFaopasmoke;
import com.qs.movementdetect.model.result.DetectResultFaopasmoke;
import com.qs.movementdetect.remote.RemoteConnector;
import com.qs.movementdetect.remote.RemoteConnectorBT;
import com.qs.movementdetect.remote.RemoteConnectorTcp;
import com.qs.movementdetect.remote.RemoteEvent;
import com.qs.movementdetect.utils.Constant;
import com.zalrafen.restfulapi.errors.ApiException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;

/**
 * The meter driver calls back into this listener; the connector's remote_event consumer feeds
 * bytes in the other direction, to the driver.
 */
public class ActivityExhaustOpaqueDetect extends BaseFormActivity implements IExhOpaqueDetect.OnExhOpaqueDetectListener {
    /**
     * Vehicle record from the intent; its result_faopasmoke is the single object that every step
     * writes into and saveData uploads.
     */
    private DetectBasic mDetectBasic;
    /**
     * Null until onServiceConnected's request succeeds; initDevice refuses to run and leaves the
     * screen while it is null.
     */
    private ConfigExhDetect configExhDetect;

    /**
     * Resource id of the chosen device radio button, derived in initDevice from a saved offset; it
     * stays -1 until then.
     */
    private int deviceType = -1;
    private String detectDeviceName = "";

    private SavedBluetoothDevice mDevice;
    private IExhOpaqueDetect mExhOpaqueDetect;

    /**
     * process_seq counts timer ticks within the current stage; last_seq holds the seq of the last
     * sample appended, so one sample is never added twice.
     */
    private int process_seq = 1, last_seq = 1;
    private String starttime, stagetime;
    /**
     * True from Start until completion or a connect failure; while set, back navigation is refused
     * and initDevice returns at once.
     */
    private boolean in_detecting = false;

    /**
     * One-second sampler started on each new stage in onExhDataChange and cancelled in
     * onExhDetectComplete.
     */
    private RxTimer rxTimer = new RxTimer();
    /**
     * Latest live sample, rebuilt on every onExhDataChange and appended by consumer_process.
     */
    private DetectProcessFaopasmoke processFaopasmoke;

    /**
     * Set only when the Ringelmann handheld meter is selected; it switches the limit, labels,
     * completion dialog and conclusion rule.
     */
    private boolean isLinGeMan = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exhaust_opaque_detect);
        init();

        // The login check comes before any intent data is read; with no connector yet,
        // onBackPressed just finishes, and the return stops further setup.
        if (!AppApplication.instance().isConnected()) {
            Utils.showToast("用户未登录");
            onBackPressed();
            return;
        }
        // Without a vehicle record, nothing below can work, so the screen is left.
        mDetectBasic = (DetectBasic) getIntent().getSerializableExtra("detectBasic");
        if (mDetectBasic == null) {
            Utils.showToast("错误：无车辆信息");
            onBackPressed();
            return;
        }

        setTitle("自由加速法：" + mDetectBasic.getVeh().getPlatenumber());

        tv_device_name = findViewById(R.id.tv_device_name);
        tv_operate_tips = findViewById(R.id.tv_operate_tips);
        ll_operate_times = findViewById(R.id.ll_operate_times);
        tv_operate_times = findViewById(R.id.tv_operate_times);
        tv_rpm = findViewById(R.id.tv_rpm);
        ll_realtime_data = findViewById(R.id.ll_realtime_data);
        tv_opacity = findViewById(R.id.tv_opacity);
        tv_absorption = findViewById(R.id.tv_absorption);
        tv_absorption_1 = findViewById(R.id.tv_absorption_1);
        tv_absorption_2 = findViewById(R.id.tv_absorption_2);
        tv_absorption_3 = findViewById(R.id.tv_absorption_3);
        tv_absorption_avg = findViewById(R.id.tv_absorption_avg);
        tv_absorption_1 = findViewById(R.id.tv_absorption_1);
        tv_absorption_limit = findViewById(R.id.tv_absorption_limit);
        tv_con = findViewById(R.id.tv_con);

        btnStart = findViewById(R.id.btn_start);
        btnNext = findViewById(R.id.btn_next);
        btnSave = findViewById(R.id.btn_save);
        btnConfig = findViewById(R.id.btn_config);
        ll_lingeman = findViewById(R.id.ll_lingeman);
        cb_has_smoke = findViewById(R.id.cb_has_smoke);
        tv_kk = findViewById(R.id.tv_kk);

        // The result object is created only when missing, so a result already on the record is
        // kept and edited.
        if (mDetectBasic.result_faopasmoke == null) {
            mDetectBasic.result_faopasmoke = new DetectResultFaopasmoke();
            mDetectBasic.result_faopasmoke.detect_address = AppApplication.instance().userInitInfo().detect_line;
        }

        // The button text doubles as state: "开始检测" starts a run and any other text aborts it.
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A first press with no driver only retries initialisation, which may open the
                // settings screen.
                if (mExhOpaqueDetect == null) {
                    initDevice(true);
                    return;
                }
                // A TCP link with a configured Wi-Fi name needs WRITE_SETTINGS; without it
                // granted, the press ends here.
                if (mRemote instanceof RemoteConnectorTcp && !TextUtils.isEmpty(AppApplication.instance().getConfigString("PREF_EXH_WIFI_NAME", ""))) {
                    if (!Utils.requestPermission(ActivityExhaustOpaqueDetect.this, Manifest.permission.WRITE_SETTINGS, "配置网络", 0)) {
                        return;
                    }
                }
                // Previous readings are cleared on both start and abort.
                resetUI();

                if (btnStart.getText().toString().equals("开始检测")) {
                    // A run can start only with a current location near the configured site (see
                    // updateGPS).
                    if (!updateGPS()) {
                        return;
                    }
                    btnStart.setText("中止检测");
                    btnConfig.setVisibility(View.GONE);
                    in_detecting = true;

                    // When the user must switch networks by hand, the start resumes in
                    // onActivityResult with request 1001.
                    if (mRemote instanceof RemoteConnectorTcp && shouldSwitchWifi()) {
                        return;
                    }

                    // If preConnect is true the link is opened first, and bluetoothDidConnected
                    // starts the driver because lastestSendCommand was cleared. Otherwise the
                    // driver starts directly; KaiEn records its start time here because its result
                    // comes back through onActivityResult request 300.
                    if (mExhOpaqueDetect.preConnect()) {
                        lastestSendCommand = null;
                        startConnectToBluetooth(mDevice != null ? mDevice.address : "", 10000);
                    } else {
                        if (mExhOpaqueDetect instanceof ExhOpaqueDetectKaiEn) {
                            starttime = AppApplication.format_DateTime.format(new Date());
                            mDetectBasic.result_faopasmoke.starttime = starttime;
                        }
                        mExhOpaqueDetect.startDetect();
                    }
                } else {
                    // Abort: the driver stops, and any resulting disconnect is reported through
                    // remote_event.
                    mExhOpaqueDetect.stopDetect();
                    btnStart.setText("开始检测");
                }
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tells the driver the operator finished the current step; the button hides and
                // the tip drops back from the accent colour set by onExhEnableNext.
                mExhOpaqueDetect.onExhaustDetectNext();
                btnNext.setVisibility(View.GONE);
                tv_operate_tips.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveData();
            }
        });
        btnConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Constant.INTENT_ACTION_SETTINGS));
            }
        });
    }

    /**
     * Returns true only when an SSID is set but the password is empty, meaning the user must
     * switch networks by hand. During a run the user is sent to the device network, afterwards
     * back to the internet. Wi-Fi settings then open with request 1001, and onActivityResult
     * resumes the flow.
     */
    private boolean shouldSwitchWifi() {
        if (!TextUtils.isEmpty(wifiSsid) && TextUtils.isEmpty(wifiPwd)) {
            Utils.showToast(in_detecting ? "请手动切换至设备网络：" + wifiSsid : "请切换至互联网");
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 1001);
            return true;
        }
        return false;
    }

    /**
     * Returns false, with a toast, if GPS is off, there is no fix yet, or the distance from the
     * configured site is above 2000.0 as computed by Utils.shortDistance. On success the fix is
     * written into the result.
     */
    private boolean updateGPS() {

        if (!Utils.openGPSSettings(this)) {
            return false;
        }

        // Casting to int makes any longitude below 1 count as no fix: 116.4 becomes 116 and
        // passes, while 0.7 becomes 0 and waits.
        if (AppService.sLocation == null || (int) AppService.sLocation.getLongitude() == 0) {
            Utils.showToast("等待定位成功...");
            return false;
        }

        // 距离检验
        double distance = Utils.shortDistance(AppService.sLocation.getLongitude(),
                AppService.sLocation.getLatitude(),
                AppApplication.instance().userInitInfo().gpsy,
                AppApplication.instance().userInitInfo().gpsx);
        // The settings screen opens so the detection site can be configured again.
        if (distance > 2000.0) {
            Utils.showToast("位置发生偏移，请重新配置检测地点");
            startActivity(new Intent(Constant.INTENT_ACTION_SETTINGS));
            return false;
        }

        // 可以设置位置信息
        mDetectBasic.result_faopasmoke.gpsx = AppService.sLocation.getLatitude();
        mDetectBasic.result_faopasmoke.gpsy = AppService.sLocation.getLongitude();
        return true;
    }


    /**
     * Refused during a run. A connected link is only closed on this press, and its CLOSED event
     * reports an unsuccessful completion. With no link open, the connector is destroyed and the
     * screen finishes.
     */
    @Override
    public void onBackPressed() {
        if (in_detecting) {
            Utils.showToast("当前正在检测中，请勿退出");
            return;
        }
        if (mRemote != null) {
            if (mRemote.isConnected()) {
                mRemote.close();
            } else {
                mRemote.destroy();
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 300 returns the KaiEn meter's external result. Success needs RESULT_OK and
        // extras. The device name gets " - SN" when a serial is given, and a Limit of -1 (the
        // default) means none was sent, so lopa keeps its value.
        if (requestCode == 300) {
            boolean ret = resultCode == RESULT_OK && data != null && data.getExtras() != null;
            if (ret) {
                String SN = data.getExtras().getString("SN");
                mDetectBasic.result_faopasmoke.detect_device = detectDeviceName;
                if (SN != null) {
                    mDetectBasic.result_faopasmoke.detect_device += " - " + SN;
                }
                float limit = data.getExtras().getFloat("Limit", -1f);
                if (limit != -1f) {
                    mDetectBasic.result_faopasmoke.lopa = limit;
                }
                mDetectBasic.result_faopasmoke.endtime = AppApplication.format_DateTime.format(new Date());
            } else {
                // Result code 2 means the device returned nothing; any other failing code is put
                // into the error message.
                if (resultCode != 2) {
                    mExhOpaqueDetect.last_error = new Exception("检测未完成：" + resultCode);
                } else {
                    mExhOpaqueDetect.last_error = new Exception("设备未返回数据");
                }
            }
            ((ExhOpaqueDetectKaiEn) mExhOpaqueDetect).stopDetect(ret, data != null ? data.getExtras() : null);

            return;
        } else if (requestCode == 1001) {
            if (in_detecting) {
                if (mExhOpaqueDetect.preConnect()) {
                    lastestSendCommand = null;
                    startConnectToBluetooth(mDevice == null ? "" : mDevice.address, 10000);
                } else {
                    mExhOpaqueDetect.startDetect();
                }
            } else {
                // tv_con is filled only by updateConclusion and emptied by resetUI, so non-empty
                // text means a finished run is waiting to be saved.
                if (tv_con.getText().length() > 0) {
                    saveData();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * After the first successful load, later service connections only re-run initDevice, without
     * opening settings, so changed device preferences are picked up.
     */
    @Override
    protected void onServiceConnected() {
        if (inited) {
            if (configExhDetect.is_exh_editable == 1) {
                hideKeyboard(tv_absorption_1);
            }
            initDevice(false);
            return;
        }

        // Loads the limits for this record behind a progress dialog; on failure the screen is
        // left.
        AppApplication.instance().apiDict().configExhDetect(mDetectBasic.getId())
                .observe(this, new ResourceObserver<ConfigExhDetect>() {
                    @Override
                    public void onSuccess(ConfigExhDetect config) {
                        configExhDetect = config;
                        // High-altitude vehicles see a limit raised by 0.25, while lopa stores the
                        // plain value: an absorption of 1.20 shows 1.45 and stores 1.20.
                        if (mDetectBasic.is_altitude == 1) {
                            tv_absorption_limit.setText(String.format("%.2f", (configExhDetect.absorption + 0.25f)));
                        } else {
                            tv_absorption_limit.setText(String.format("%.2f", configExhDetect.absorption));
                        }
                        mDetectBasic.result_faopasmoke.lopa = configExhDetect.absorption;
                        mDetectBasic.result_faopasmoke.limit_category = configExhDetect.machine_type;

                        // In manual mode the start button and live panels hide, and the three
                        // result fields become editable inputs watched by input_data.
                        if (configExhDetect.is_exh_editable == 1) {
                            initWatcher();
                            btnSave.setVisibility(View.VISIBLE);
                            btnStart.setVisibility(View.GONE);

                            tv_operate_tips.setVisibility(View.GONE);
                            ll_operate_times.setVisibility(View.GONE);
                            ll_realtime_data.setVisibility(View.GONE);
                            tv_absorption_1.setHint("点击输入");
                            tv_absorption_2.setHint("点击输入");
                            tv_absorption_3.setHint("点击输入");
                            tv_absorption_1.setEnabled(true);
                            tv_absorption_2.setEnabled(true);
                            tv_absorption_3.setEnabled(true);

                            tv_absorption_1.requestFocusFromTouch();
                            showKeyboard(tv_absorption_1);

                        } else {
                            hideKeyboard(tv_absorption_1);
                            btnSave.setVisibility(View.GONE);
                            btnStart.setVisibility(View.VISIBLE);
                        }

                        // Set before initDevice so later service connections take the short path
                        // above.
                        inited = true;
                        initDevice(true);
                    }

                    @Override
                    public boolean onFailure(ApiException e) {
                        super.onFailure(e);
                        onBackPressed();
                        return true;
                    }
                }.progress(this, getString(R.string.loading)));
    }

    /**
     * The same watcher serves all three fields, so editing any of them triggers the recalculation.
     */
    private void initWatcher() {
        tv_absorption_1.addTextChangedListener(input_data);
        tv_absorption_2.addTextChangedListener(input_data);
        tv_absorption_3.addTextChangedListener(input_data);
    }

    /**
     * Runs once all three fields are filled. Each edit cancels the pending run and schedules
     * updateInput 1500 ms later, so typing "1.25" key by key computes only once, after the last
     * key.
     */
    private TextWatcher input_data = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(tv_absorption_1.getText())
                    || TextUtils.isEmpty(tv_absorption_2.getText())
                    || TextUtils.isEmpty(tv_absorption_3.getText())) {
                return;
            }
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(delayRun, 1500);
        }
    };

    private Handler handler = new Handler();
    private Runnable delayRun = new Runnable() {
        @Override
        public void run() {
            updateInput();
        }
    };

    /**
     * Empty or unparsable text becomes 0. The average of 1.20, 1.35 and 1.50 is 4.05 / 3 = 1.35. A
     * checked box stores has_smoke 1, otherwise 2.
     */
    private void updateInput() {
        mDetectBasic.result_faopasmoke.vopa1 = Utils.parseFloat(tv_absorption_1.getText().toString(), 0f);
        mDetectBasic.result_faopasmoke.vopa2 = Utils.parseFloat(tv_absorption_2.getText().toString(), 0f);
        mDetectBasic.result_faopasmoke.vopa3 = Utils.parseFloat(tv_absorption_3.getText().toString(), 0f);
        mDetectBasic.result_faopasmoke.avopa =
                (mDetectBasic.result_faopasmoke.vopa1 +
                        mDetectBasic.result_faopasmoke.vopa2 +
                        mDetectBasic.result_faopasmoke.vopa3) / 3f;
        mDetectBasic.result_faopasmoke.has_smoke = cb_has_smoke.isChecked() ? 1 : 2;

        tv_absorption_avg.setText(String.format("%.2f", mDetectBasic.result_faopasmoke.avopa));
        updateConclusion();
    }

    /**
     * con 1 means pass and 2 means fail. Visible smoke on the Ringelmann meter fails outright.
     * KaiEn compares with the config absorption, since its returned Limit may overwrite lopa.
     * Every other meter compares with lopa. Equality fails: an average of 1.20 against a limit of
     * 1.20 gives 2.
     */
    private void updateConclusion() {
        // 林格曼比较特殊
        if (isLinGeMan && mDetectBasic.result_faopasmoke.has_smoke == 1) {
            mDetectBasic.result_faopasmoke.con = 2;
        } else if (deviceType == R.id.rb_exh_opaque_05_kaien) {
            mDetectBasic.result_faopasmoke.con = (mDetectBasic.result_faopasmoke.avopa >= configExhDetect.absorption ? 2 : 1);
        } else {
            mDetectBasic.result_faopasmoke.con = (mDetectBasic.result_faopasmoke.avopa >= mDetectBasic.result_faopasmoke.lopa ? 2 : 1);
        }

        tv_con.setText(mDetectBasic.result_faopasmoke.con == 1 ? "合格" : "不合格");
        // A fail shows in the accent colour, and the average copies whatever colour the conclusion
        // got.
        tv_con.setTextColor(mDetectBasic.result_faopasmoke.con == 1 ? getResources().getColor(R.color.black) : getResources().getColor(R.color.colorAccent));
        tv_absorption_avg.setTextColor(tv_con.getCurrentTextColor());
    }

    /**
     * Manual mode needs a GPS check and all three values, listing each missing one on its own
     * line, then recomputes. Device mode only checks that three results arrived. A record without
     * a server id just returns RESULT_OK; otherwise the result is uploaded before returning.
     */
    @Override
    protected void saveData() {
        String msg = "";
        if (configExhDetect.is_exh_editable == 1) {
            if (!updateGPS()) {
                return;
            }

            if (TextUtils.isEmpty(tv_absorption_1.getText())) {
                msg += "\n请填写第 1 次检测结果";
            }
            if (TextUtils.isEmpty(tv_absorption_2.getText())) {
                msg += "\n请填写第 2 次检测结果";
            }
            if (TextUtils.isEmpty(tv_absorption_3.getText())) {
                msg += "\n请填写第 3 次检测结果";
            }

            if (TextUtils.isEmpty(msg)) {
                updateInput();
            }
        } else if (TextUtils.isEmpty(tv_absorption_1.getText()) ||
                TextUtils.isEmpty(tv_absorption_2.getText()) ||
                TextUtils.isEmpty(tv_absorption_3.getText())) {
            msg += "检测未完成";
        }

        if (!TextUtils.isEmpty(msg)) {
            Utils.showToast(msg);
            return;
        }

        // A con below 1 means no conclusion was set yet, so one is computed from the current
        // average.
        if (mDetectBasic.result_faopasmoke.con < 1) {
            updateConclusion();
        }

        // For KaiEn the name and serial from its result stay; other types take the configured name.
        if (deviceType != R.id.rb_exh_opaque_05_kaien) {
            mDetectBasic.result_faopasmoke.detect_device = detectDeviceName;
        }
        // 1 marks a Ringelmann result and 0 an opacity result.
        mDetectBasic.result_faopasmoke.sub_type = isLinGeMan ? 1 : 0;

        // No server id yet: the screen closes with RESULT_OK and nothing is uploaded.
        if (mDetectBasic.getId() < 1) {
            saveResult();
            return;
        }

        // 更新处理
        mDetectBasic.result_faopasmoke.did = mDetectBasic.getId();
        AppApplication.instance().apiDetect().updateResultFaopasmoke(
                mDetectBasic.getId(),
                mDetectBasic.result_faopasmoke
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<DetectRecord>() {
            @Override
            public void onSuccess(DetectRecord record) {
                saveResult();
                // After the local result is returned, the server's record is broadcast with codes
                // 101 and 102.
                RxBus.getInstance().post(new MsgEvent<>(101, 102, record));
            }
        }.progress(this, getString(R.string.save_progress_title)));
    }

    /**
     * Closing goes through onBackPressed, so while a link is still connected this only closes it.
     */
    private void saveResult() {
        setResult(RESULT_OK, new Intent());
        onBackPressed();
    }

    /**
     * Returns true during a run, in manual mode, or once a driver is set up; returns false on any
     * configuration problem. canGotoSetting controls whether that failure opens the settings
     * screen. The device name is resolved first, so manual mode still shows it.
     */
    public synchronized boolean initDevice(boolean canGotoSetting) {
        // 检测中界面保护
        if (in_detecting) {
            return true;
        }

        if (configExhDetect == null) {
            Utils.showToast("数据初始化失败");
            onBackPressed();
            return false;
        }

        // the saved index offsets both the device radio ids and the matching device name strings
        deviceType = PreferenceManager.getDefaultSharedPreferences(this).getInt("PREF_EXH_OPAQUE_DEVICE", 0) + R.id.rb_exh_opaque_01_avl480bt;
        int id = deviceType - R.id.rb_exh_opaque_01_avl480bt + R.string.exh_opaque_01;
        // getString throws for an id that is not a string resource, so an out-of-range saved index
        // leaves the screen with the bad value shown.
        try {
            detectDeviceName = getString(id);
        } catch (Exception e) {
            onBackPressed();
            Utils.showToast("设备错误(" + deviceType + ")，请重新配置检测设备型号");
            return false;
        }
        tv_device_name.setText(detectDeviceName);

        // Manual entry needs neither a connector nor a driver.
        if (configExhDetect.is_exh_editable == 1) {
            return true;
        }

        // A saved offset of 0 selects Bluetooth; any other offset uses the TCP/Wi-Fi branch.
        int comm_mode = AppApplication.instance().getConfigInt("PREF_EXH_COMM_MODE", 0) + R.id.rb_exh_comm_mode_1_bt;
        if (comm_mode == R.id.rb_exh_comm_mode_1_bt) {
            mDevice = AppApplication.instance().getConfig("PREF_BLUETOOTH_DEVICE_EXH_OPAQUE", SavedBluetoothDevice.class);
            if (configExhDetect.is_exh_editable != 1 && mDevice == null) {
                Utils.showToast("请先配置设备");
                if (canGotoSetting) {
                    startActivity(new Intent(Constant.INTENT_ACTION_SETTINGS));
                }
                return false;
            }

            // remote
            if (mRemote != null && mRemote instanceof RemoteConnectorBT) {
                ((RemoteConnectorBT) mRemote).address(mDevice.address);
            } else {
                // An existing connector of the same kind is reused with its new address, keeping
                // its observer; a connector of the other kind is destroyed first.
                if (mRemote != null) {
                    mRemote.destroy();
                    mRemote = null;
                }
                mRemote = new RemoteConnectorBT(mDevice.address);
                mRemote.observe(remote_event);
            }

        } else {
            // Kept in fields because shouldSwitchWifi reads them later.
            wifiSsid = AppApplication.instance().getConfigString("PREF_EXH_WIFI_NAME", "");
            wifiPwd = AppApplication.instance().getConfigString("PREF_EXH_WIFI_PWD", "");
            String host = AppApplication.instance().getConfigString("PREF_EXH_WIFI_IP", "");
            int port = AppApplication.instance().getConfigInt("PREF_EXH_WIFI_PORT", 0);
            // An empty host or a port below 1 is treated as unconfigured.
            if (TextUtils.isEmpty(host) || port < 1) {
                Utils.showToast("设备通讯信息配置不正确");
                if (canGotoSetting) {
                    startActivity(new Intent(Constant.INTENT_ACTION_SETTINGS));
                }
                return false;
            }

            if (mRemote != null && mRemote instanceof RemoteConnectorTcp) {
                ((RemoteConnectorTcp) mRemote).bindHost(host, port).bindWIFI(wifiSsid, wifiPwd);
            } else {
                if (mRemote != null) {
                    mRemote.destroy();
                    mRemote = null;
                }
                mRemote = new RemoteConnectorTcp(host, port).bindWIFI(wifiSsid, wifiPwd);
                mRemote.observe(remote_event);
            }
        }

        // Reset on every call so a Ringelmann choice made earlier does not linger.
        isLinGeMan = false;

        // This meter needs a paired device whose name starts with SMC, and the rest of the name is
        // appended: "SMC1234" gives name + "-1234".
        if (deviceType == R.id.rb_exh_opaque_01_avl480bt) {
            if (mDevice == null || TextUtils.isEmpty(mDevice.name) || !mDevice.name.matches("SMC.*")) {
                Utils.showToast("通讯设备不匹配，请重新配置");
                if (canGotoSetting) {
                    startActivity(new Intent(Constant.INTENT_ACTION_SETTINGS));
                }
                return false;
            }
            detectDeviceName += "-" + mDevice.name.replaceFirst("SMC", "");
            mExhOpaqueDetect = new ExhOpaqueDetectHaiTeng480BT(this, mDevice.address);
        } else if (deviceType == R.id.rb_exh_opaque_03_mingquan200) {
            mExhOpaqueDetect = new ExhOpaqueDetectMingQuan200(this);
        } else if (deviceType == R.id.rb_exh_opaque_04_nht6p) {
            mExhOpaqueDetect = new ExhOpaqueDetectNanhuaT6P(this);
        } else if (deviceType == R.id.rb_exh_opaque_05_kaien) {
            mExhOpaqueDetect = new ExhOpaqueDetectKaiEn(this, mDetectBasic.getVeh().getPlatenumber());
        } else if (deviceType == R.id.rb_exh_opaque_06_shengweisv5yx) {
            mExhOpaqueDetect = new ExhOpaqueDetectShengweiSV5YX(this);
        } else if (deviceType == R.id.rb_exh_opaque_07_mingquan_203) {
            mExhOpaqueDetect = new ExhOpaqueDetectMingQuan203(this);
        } else if (deviceType == R.id.rb_exh_opaque_08_yuwei_700) {
            mExhOpaqueDetect = new ExhOpaqueDetectYuWei700(this);
        } else if (deviceType == R.id.rb_exh_opaque_09_tongchuang) {
            mExhOpaqueDetect = new ExhOpaqueDetectTongChuang(this);
        } else if (deviceType == R.id.rb_exh_opaque_10_ruiyizikong_6000) {
            // Ids not listed here fall to the NanhuaT6 driver in the final else; ids 13 and 15
            // share the LaoYing7004 driver.
            mExhOpaqueDetect = new ExhOpaqueDetectRuiYiZiKong6000(this);
        } else if (deviceType == R.id.rb_exh_opaque_11_lingeman_shouchi) {
            isLinGeMan = true;
            // The shown limit is 1 while this meter is selected. The loaded config keeps its
            // absorption for the other meters and the KaiEn comparison.
            tv_kk.setText("林格曼值");
            tv_absorption_limit.setText(String.format("%.2f", 1f));
            mExhOpaqueDetect = new ExhOpaqueDetectLinGeManShouChi(this);
        } else if (deviceType == R.id.rb_exh_opaque_12_mkt_602) {
            mExhOpaqueDetect = new ExhOpaqueDetectMKT602(this);
        } else if (deviceType == R.id.rb_exh_opaque_13_laoying_7004) {
            mExhOpaqueDetect = new ExhOpaqueDetectLaoYing7004(this);
        } else if (deviceType == R.id.rb_exh_opaque_14_chida_5000) {
            mExhOpaqueDetect = new ExhOpaqueDetectChiDa5000(this);
        } else if (deviceType == R.id.rb_exh_opaque_15_laoyingold_7004) {
            mExhOpaqueDetect = new ExhOpaqueDetectLaoYing7004(this);
        } else if (deviceType == R.id.rb_exh_opaque_16_shengweisv5y) {
            mExhOpaqueDetect = new ExhOpaqueDetectShengweiSV5Y(this);
        } else if (deviceType == R.id.rb_exh_opaque_17_flb100) {
            mExhOpaqueDetect = new ExhOpaqueDetectFLB100(this);
        } else {
            mExhOpaqueDetect = new ExhOpaqueDetectNanhuaT6(this);
        }

        if (isLinGeMan) {
            if (ll_lingeman != null) {
                ll_lingeman.setVisibility(View.VISIBLE);
            }
            // updateConclusion compares Ringelmann averages with this stored 2, so without visible
            // smoke an average of 2 or more fails and 1.5 passes.
            mDetectBasic.result_faopasmoke.lopa = 2f;
        } else {
            if (ll_lingeman != null) {
                ll_lingeman.setVisibility(View.GONE);
            }
            // A Ringelmann meter picked before leaves its label and shown limit behind.
            tv_kk.setText("光吸收系数k(m⁻¹)");
            // As in onServiceConnected, the altitude margin is added to the shown limit only,
            // never to lopa.
            tv_absorption_limit.setText(String.format("%.2f", configExhDetect.absorption + (mDetectBasic.is_altitude == 1 ? 0.25f : 0f)));
            mDetectBasic.result_faopasmoke.lopa = configExhDetect.absorption;
        }
        tv_operate_tips.setText(isLinGeMan ? "林格曼计" : "自由加速法");
        tv_device_name.setText(detectDeviceName);

        if (mExhOpaqueDetect != null) {
            // Registers this activity as listener and sets the driver's options: a standard speed
            // of 8000, a ready time from PREF_DETECT_READY_TIME (default 3) and the rated rpm
            // scope from the config.
            mExhOpaqueDetect.onExhIdleDetectListener(this).autoMode(false).check_speed(false)
                    .standard_speed(8000)
                    .duration_ready(AppApplication.instance().getConfigInt("PREF_DETECT_READY_TIME", 3))
                    .standard_speed_effect_area(configExhDetect.rated_rpm_scope);
        }
        return true;
    }

    /**
     * Routes connector events on the main flow. Connect timeout or failure returns the screen to
     * idle and clears in_detecting so leaving works again. CLOSED runs bluetoothDidDisconnected
     * before its message is shown.
     */
    protected final Consumer<RemoteEvent<byte[]>> remote_event = new Consumer<RemoteEvent<byte[]>>() {
        @Override
        public void accept(RemoteEvent<byte[]> remoteEvent) throws Exception {
            switch (remoteEvent.code) {
                case RemoteEvent.RECEIVED:
                    didReceiveDataFromBluetooth(remoteEvent.data);
                    break;
                case RemoteEvent.SENDED:
                    didSendDataToBluetooth(true, remoteEvent.data);
                    break;
                case RemoteEvent.SEND_TIMEOUT:
                case RemoteEvent.SEND_FAILED:
                    didSendDataToBluetooth(false, remoteEvent.data);
                    break;
                case RemoteEvent.CONNECTED:
                    bluetoothDidConnected();
                    break;
                case RemoteEvent.CLOSED:
                    bluetoothDidDisconnected();
                    tv_operate_tips.setText(remoteEvent.message);
                    break;
                case RemoteEvent.CONNECTING:
                    tv_operate_tips.setText(remoteEvent.message);
                    break;
                case RemoteEvent.CLOSING:
                    tv_operate_tips.setText(remoteEvent.message);
                    break;
                case RemoteEvent.CONNECT_TIMEOUT:
                case RemoteEvent.CONNECT_FAILED:
                    btnStart.setText("开始检测");
                    resetUI();
                    tv_operate_tips.setText(remoteEvent.message);
                    in_detecting = false;
                    break;
            }
        }
    };

    /**
     * The one live connector; initDevice replaces it only when the transport kind changes.
     */
    private RemoteConnector mRemote;
    private String wifiSsid, wifiPwd;
    private View btnConfig;
    private LinearLayout ll_lingeman;
    private TextView tv_kk;
    private CheckBox cb_has_smoke;


    /**
     * The driver asks for bytes to be sent; null is ignored. The bytes are kept and the link
     * opened, and bluetoothDidConnected writes them rather than starting the driver.
     */
    @Override
    public void onExhSendCommand(byte[] datas) {
        if (datas == null) {
            return;
        }
        lastestSendCommand = datas;
        startConnectToBluetooth(mDevice == null ? "" : mDevice.address, 10000);
    }


    /**
     * Null means the next connection starts the driver; otherwise these bytes are written on
     * connect. Cleared before each start and on disconnect.
     */
    protected byte[] lastestSendCommand;

    /**
     * The accent colour marks the tip while the driver waits for the operator to press Next.
     */
    @Override
    public void onExhEnableNext(boolean enable) {
        btnNext.setVisibility(enable ? View.VISIBLE : View.GONE);
        if (enable) {
            tv_operate_tips.setTextColor(getResources().getColor(R.color.colorAccent));
        } else {
            tv_operate_tips.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    @Override
    public void onExhOperateChange(String tips, int time) {
        tv_operate_tips.setText(tips);
        // A time of 0 blanks the counter instead of showing "0".
        tv_operate_times.setText(time == 0 ? "" : String.valueOf(time));
    }

    /**
     * Each tick sets process_seq to tick + 1 and appends the current sample only if its seq
     * differs from the last appended one. If no new reading arrived since the last tick, the
     * sample still carries the old seq and is skipped.
     */
    private Consumer<Long> consumer_process = new Consumer<Long>() {
        @Override
        public void accept(Long aLong) throws Exception {
            if (mDetectBasic.result_faopasmoke.process == null) {
                mDetectBasic.result_faopasmoke.process = new ArrayList<>();
            }
            process_seq = aLong.intValue() + 1;
            if (last_seq == processFaopasmoke.seq) {
                return;
            }
            last_seq = processFaopasmoke.seq;
            mDetectBasic.result_faopasmoke.process.add(processFaopasmoke);
        }
    };

    @Override
    public void onExhDataChange(int times, float opacity, float absorption, float temp, int speed) {

        if (times == 1 && TextUtils.isEmpty(starttime)) {
            starttime = AppApplication.format_DateTime.format(new Date());
            last_times = -1;
            last_seq = -1;
        }

        if (times != last_times) {
            stagetime = AppApplication.format_DateTime.format(new Date());
            rxTimer.interval(1000, consumer_process);
            process_seq = 1;
        }
        last_times = times;

        processFaopasmoke = new DetectProcessFaopasmoke(mDetectBasic.getId(), starttime, stagetime, process_seq, last_times, absorption, speed, temp, 0, 0);

        tv_opacity.setText(String.format("%.2f", opacity));
        tv_absorption.setText(String.format("%.2f", absorption));
        // A speed of 0 shows "-" for no rpm reading.
        tv_rpm.setText(speed == 0 ? "-" : String.valueOf(speed));

    }

    /**
     * Rounds to two decimals: 1.2345 becomes round(123.45) = 123, then 1.23. Runs 1 to 3 fill
     * their own field and vopa slot, and endtime moves to each result's time.
     */
    @Override
    public void onExhDataResult(int times, float result, int speed) {
        result = Math.round(result * 100) / 100f;
        mDetectBasic.result_faopasmoke.starttime = starttime;
        mDetectBasic.result_faopasmoke.endtime = AppApplication.format_DateTime.format(new Date());
        if (times == 1) {
            tv_absorption_1.setText(String.format("%.2f", result));
            mDetectBasic.result_faopasmoke.vopa1 = result;
        } else if (times == 2) {
            tv_absorption_2.setText(String.format("%.2f", result));
            mDetectBasic.result_faopasmoke.vopa2 = result;
        } else if (times == 3) {
            tv_absorption_3.setText(String.format("%.2f", result));
            mDetectBasic.result_faopasmoke.vopa3 = result;
        }
    }

    /**
     * Starts at -1 so the first reading always counts as a new stage.
     */
    private int last_times = -1;
    /**
     * Clearing starttime lets the next run-1 reading start a new test. Emptying tv_con cancels any
     * pending save checked in onActivityResult.
     */
    private void resetUI() {
        starttime = null;
        process_seq = 1;

        ll_realtime_data.setVisibility(View.VISIBLE);
        btnConfig.setVisibility(View.VISIBLE);
        btnNext.setVisibility(View.GONE);
        btnSave.setVisibility(View.GONE);
        tv_operate_tips.setText(isLinGeMan ? "林格曼计" : "自由加速法");

        tv_operate_times.setText("");
        tv_opacity.setText("");
        tv_absorption.setText("");
        tv_rpm.setText("");
        tv_absorption_1.setText("");
        tv_absorption_2.setText("");
        tv_absorption_3.setText("");
        tv_absorption_avg.setText("");
        tv_con.setText("");

    }

    /**
     * Always ends the run and stops the sampler. On failure the screen resets and shows the
     * driver's last error, or "cancelled" when there is none. A TCP link also prompts a switch
     * back to the internet. On success the average and conclusion are set before saving.
     */
    @Override
    public void onExhDetectComplete(boolean success, float opacity, float avg) {
        in_detecting = false;
        btnStart.setText("开始检测");
        rxTimer.cancel();
        tv_operate_tips.setTextColor(getResources().getColor(R.color.colorPrimary));
        if (!success) {
            resetUI();
            if (mExhOpaqueDetect != null && mExhOpaqueDetect.lastError() != null) {
                tv_operate_tips.setText(mExhOpaqueDetect.lastError().getMessage());
            } else {
                tv_operate_tips.setText("检测已取消");
            }
            tv_operate_times.setText("");
            if (mRemote instanceof RemoteConnectorTcp) {
                shouldSwitchWifi();
            }
            return;
        }

        ll_realtime_data.setVisibility(View.GONE);
        btnNext.setVisibility(View.GONE);
        btnSave.setVisibility(View.VISIBLE);
        tv_operate_tips.setText("检测完成，请取下探头");

        tv_absorption_avg.setTextColor(getResources().getColor(R.color.black));
        tv_absorption_avg.setText(String.format("%.2f", avg));
        mDetectBasic.result_faopasmoke.avopa = avg;
        updateConclusion();
        // The Ringelmann meter asks about visible smoke first; listenerHasSmoke then finishes and
        // saves.
        if (isLinGeMan) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("检测完成")
                    .setMessage("是否有明显可见烟？")
                    .setCancelable(false)
                    .setNegativeButton("是", listenerHasSmoke)
                    .setPositiveButton("否", listenerHasSmoke)
                    .show();
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.show();
            return;
        }

        // The product is 0 when any run is 0: for 1.2, 0 and 1.3 it gives 0, and the user chooses
        // between redoing and submitting.
        if (mDetectBasic.result_faopasmoke.vopa1 * mDetectBasic.result_faopasmoke.vopa2 * mDetectBasic.result_faopasmoke.vopa3 == 0) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("检测数据异常")
                    .setMessage("检测数据存在为 0 的情况，是否需要重新检测？")
                    .setCancelable(false)
                    .setNegativeButton("重新检测", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The driver is told the run ended and readings clear; the user then
                            // presses Start again.
                            mExhOpaqueDetect.detectStoped();
                            resetUI();
                        }
                    })
                    .setPositiveButton("继续提交", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (mRemote instanceof RemoteConnectorTcp && shouldSwitchWifi()) {
                                return;
                            }
                            saveData();
                        }
                    })
                    .show();
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.show();
            return;
        }

        // When a manual network switch is needed, saving waits for onActivityResult request 1001.
        if (mRemote instanceof RemoteConnectorTcp && shouldSwitchWifi()) {
            return;
        }
        saveData();
    }

    /**
     * "是" is the negative button and stores has_smoke 1, which fails regardless of the average.
     * "否" stores 2, leaving the average to be judged against the limit of 2.
     */
    DialogInterface.OnClickListener listenerHasSmoke = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            mDetectBasic.result_faopasmoke.has_smoke = which == DialogInterface.BUTTON_NEGATIVE ? 1 : 2;
            cb_has_smoke.setChecked(mDetectBasic.result_faopasmoke.has_smoke == 1);
            updateConclusion();
            if (mRemote instanceof RemoteConnectorTcp && shouldSwitchWifi()) {
                return;
            }
            saveData();
        }
    };

    /**
     * The connector's CLOSED event then runs bluetoothDidDisconnected.
     */
    @Override
    public void onExhStopDetect() {
        stopBluetoothConnect();
    }

    /**
     * Opens whichever connector is current, Bluetooth or TCP; the outcome arrives as a CONNECTED
     * or CONNECT_* event.
     */
    protected void startConnectToBluetooth(String address, int timeout) {
        mRemote.connect();
    }

    public void stopBluetoothConnect() {
        mRemote.close();
    }

    /**
     * Logs every send. A first failed send asks the driver to stop; a second one before any data
     * arrives or the link drops closes the connection with a toast.
     */
    protected void didSendDataToBluetooth(boolean success, byte[] datas) {
        mRemote.printBytes("bluetooth send " + mExhOpaqueDetect.getStep() + "---" + success, datas);
        if (success) {
            return;
        }

        if (triedStopWithSendFailed) {
            Utils.showToast("指令发送失败，请检查设备连接与配置是否正确");
            stopBluetoothConnect();
            return;
        }
        triedStopWithSendFailed = true;
        mExhOpaqueDetect.stopDetect();
    }

    /**
     * Writes the raw bytes on the current connector; the outcome comes back as SENDED,
     * SEND_TIMEOUT or SEND_FAILED.
     */
    public void sendDataToBluetooth(byte[] datas, boolean isPackage) {
        mRemote.write(datas);
    }

    /**
     * Cleared whenever data arrives or the link closes, so only back-to-back failures close the
     * link.
     */
    private boolean triedStopWithSendFailed = false;

    /**
     * Keeps the screen on while linked, then either starts the driver or sends the command held in
     * lastestSendCommand.
     */
    protected void bluetoothDidConnected() {
        Utils.closeDialog();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (lastestSendCommand == null) {
            mExhOpaqueDetect.startDetect();
        } else {
            sendDataToBluetooth(lastestSendCommand, false);
        }
    }

    /**
     * Clears the connection state and reports every close as an unsuccessful completion, which
     * also resets the screen.
     */
    protected void bluetoothDidDisconnected() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        triedStopWithSendFailed = false;
        lastestSendCommand = null;
        mExhOpaqueDetect.detectStoped();
        onExhDetectComplete(false, 0, 0);
        Utils.closeDialog();
    }

    /**
     * Any received data shows the link works, so the send-failure flag clears before the driver
     * parses the bytes and calls back.
     */
    protected void didReceiveDataFromBluetooth(byte[] datas) {
        triedStopWithSendFailed = false;
        mExhOpaqueDetect.processDatas(datas);
    }

    // region UI 变量
    // top
    private TextView tv_device_name, tv_operate_tips, tv_operate_times;

    // realtime
    private LinearLayout ll_realtime_data;
    private View ll_operate_times;
    private TextView tv_opacity, tv_absorption, tv_rpm;

    // configs
    private TextView tv_absorption_limit;
    /**
     * Editable inputs in manual mode; in device mode onExhDataResult fills them, and saveData
     * treats an empty one as an unfinished test.
     */
    private TextView tv_absorption_1, tv_absorption_2, tv_absorption_3;
    /**
     * tv_con also acts as the "finished, not yet saved" marker checked after the Wi-Fi settings
     * return.
     */
    private TextView tv_absorption_avg, tv_con;

    // operator
    private Button btnStart, btnNext, btnSave;
    // endregion
}
