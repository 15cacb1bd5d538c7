/*
 * Runs a single-point opacity calibration for a configured exhaust meter over Bluetooth or TCP.
 * initDevice turns saved preferences into a device model, a RemoteConnector and, for two supported
 * models, a calibrator that reports back through the listener methods at the end. The start button
 * toggles between starting a run and applying the amendment, with its label acting as the state.
 * Connector events reach remote_event, which routes them to the bluetooth* handlers; these feed
 * received bytes to the calibrator. A command the calibrator issues is stored in
 * lastestSendCommand, a connect is started, and the command is written once CONNECTED arrives.
 */
package com.qs.movementdetect.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qs.baseframe.ui.BaseFormActivity;
import com.qs.baseframe.utils.RxTimer;
import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.AppApplication;
import com.qs.movementdetect.R;
import com.qs.movementdetect.exhdetect.IExhOpaqueCalibrate;
import com.qs.movementdetect.exhdetect.impl.ExhOpaqueCalibrateLaoYing7004;
import com.qs.movementdetect.exhdetect.impl.ExhOpaqueCalibrateLaoYingOld7004;
import com.qs.movementdetect.model.SavedBluetoothDevice;
import com.qs.movementdetect.remote.RemoteConnector;
import com.qs.movementdetect.remote.RemoteConnectorBT;
import com.qs.movementdetect.remote.RemoteConnectorTcp;
import com.qs.movementdetect.remote.RemoteEvent;
import com.qs.movementdetect.utils.Constant;

import io.reactivex.functions.Consumer;

public class ActivityExhaustOpaqueCalibrate extends BaseFormActivity implements IExhOpaqueCalibrate.OnExhOpaqueCalibrateListener {
    private View btnConfig;
    private Button btnStart;
    /**
     * Last command issued by the calibrator. When the connection comes up, null means the
     * calibration starts fresh, and non-null means this command is written. It is cleared before
     * each connect from the start button and on disconnect.
     */
    protected byte[] lastestSendCommand;

    private EditText et_filter;

    /**
     * Resource id derived from the saved model index in initDevice; it stays -1 until then.
     */
    private int deviceType = -1;
    private String detectDeviceName = "";

    private IExhOpaqueCalibrate mExhOpaqueCalibrate;
    private SavedBluetoothDevice mDevice;
    /**
     * Set on the first start press and cleared only by a connect failure or timeout. While true,
     * initDevice returns early and onActivityResult resumes the run.
     */
    private boolean in_detecting = false;

    private TextView tv_operate_tips, tv_initial_magnification, tv_amand_magnification, tv_measured_value, tv_average_value, tv_device_name;

    private RxTimer rxTimer = new RxTimer();
    private RemoteConnector mRemote;
    private String wifiSsid, wifiPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exhaust_opaque_detect_calibrate);
        init();

        // This check runs before any view or listener is set up, so an early return leaves the
        // buttons unwired. The Back call here reaches super.onBackPressed because no calibrator
        // exists yet.
        if (!AppApplication.instance().isConnected()) {
            Utils.showToast("用户未登录");
            onBackPressed();
            return;
        }
        tv_operate_tips = (TextView) findViewById(R.id.tv_operate_tips);
        et_filter = (EditText) findViewById(R.id.et_filter);
        tv_initial_magnification = (TextView) findViewById(R.id.tv_initial_magnification);
        tv_amand_magnification = (TextView) findViewById(R.id.tv_stop_magnification);
        tv_measured_value = (TextView) findViewById(R.id.tv_measured_value);
        tv_average_value = (TextView) findViewById(R.id.tv_average_value);
        tv_device_name = (TextView) findViewById(R.id.tv_device_name);
        btnStart = (Button) findViewById(R.id.btn_start);
        btnConfig = findViewById(R.id.btn_config);

        // Enabled only by initDevice, once it builds a calibrator for a supported model.
        btnStart.setEnabled(false);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no calibrator yet, a press retries initDevice and opens settings if the
                // configuration is missing.
                if (mExhOpaqueCalibrate == null) {
                    initDevice(true);
                    return;
                }

                if (mRemote instanceof RemoteConnectorTcp) {
                    // For TCP with an SSID configured, the write-settings permission must be
                    // granted. If requestPermission returns false, the press is dropped.
                    if (!TextUtils.isEmpty(AppApplication.instance().getConfigString("PREF_EXH_WIFI_NAME", "")) && !Utils.requestPermission(ActivityExhaustOpaqueCalibrate.this, android.Manifest.permission.WRITE_SETTINGS, "配置网络", 0))
                        return;
                }

                // Runs before validation, so the config button shows again even if the filter
                // value is rejected.
                resetUI();

                //启动校准设置滤光片N
                if (TextUtils.isEmpty(et_filter.getText().toString())) {
                    Utils.showToast("请输入滤光片N值");
                    return;
                }
                try {
                    // Parsed on every press, the amend press included. For example, "12.5" gives
                    // 12.5f, while "abc" throws and is reported.
                    mExhOpaqueCalibrate.standardabsoption = Float.parseFloat(et_filter.getText().toString());
                } catch (Exception e) {
                    Utils.showToast("请输入正确的滤光片N值浮点数字");
                    return;
                }
                // Only the start label means idle; any other label means this press applies the
                // amendment.
                if (btnStart.getText().toString().equals("开始校准")) {
                    btnStart.setText("修正倍率");
                    btnConfig.setVisibility(View.GONE);
                    in_detecting = true;

                    // When an SSID is set but no password, the user is sent to system Wi-Fi
                    // settings to join manually, and the run goes on in onActivityResult with
                    // request 1001.
                    if (mRemote instanceof RemoteConnectorTcp && shouldSwitchWifi())
                        return;

                    // If preConnect is true, the connection opens first, and bluetoothDidConnected
                    // starts the calibration because lastestSendCommand is null. Otherwise the
                    // calibration starts now, and any command it issues opens the connection
                    // through onCalSendCommand.
                    if (mExhOpaqueCalibrate.preConnect()) {
                        lastestSendCommand = null;
                        startConnectToBluetooth(mDevice != null ? mDevice.address : "", 10000);
                    } else
                        mExhOpaqueCalibrate.startCalibrate();
                } else {
                    btnStart.setText("开始校准");
                    // in_detecting stays true here, so initDevice keeps skipping reconfiguration.
                    mExhOpaqueCalibrate.doAmended();
                    resetUI();
                }
            }
        });
        btnConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Constant.INTENT_ACTION_SETTINGS));
            }
        });
    }

    /**
     * Address and timeout are ignored, because the connector already holds the address or host set
     * in initDevice.
     */
    protected void startConnectToBluetooth(String address, int timeoutSecond) {
        mRemote.connect();
    }

    /**
     * Returns true only when an SSID is set and the password is empty. The toast text depends on
     * whether a run is in progress.
     */
    private boolean shouldSwitchWifi() {
        if (!TextUtils.isEmpty(wifiSsid) && TextUtils.isEmpty(wifiPwd)) {
            Utils.showToast(in_detecting ? ("请手动切换至设备网络：" + wifiSsid) : "请切换至互联网");
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 1001);
            return true;
        }
        return false;
    }

    protected void didReceiveDataFromBluetooth(byte[] datas) {
        // Any received data resets the failure flag, so the next send failure counts as the first
        // again.
        triedStopWithSendFailed = false;
        mExhOpaqueCalibrate.processDatas(datas);
    }

    public void stopBluetoothConnect() {
        mRemote.close();
    }

    private boolean triedStopWithSendFailed = false;

    /**
     * A first failure asks the calibrator to stop. A second failure with no data received in
     * between, such as SEND_TIMEOUT followed by SEND_FAILED, shows an error and closes the
     * connection.
     */
    protected void didSendDataToBluetooth(boolean success, byte[] data) {
        mRemote.printBytes("bluetooth send " + mExhOpaqueCalibrate.getStep() + "---" + success, data);

        if (success) {
            return;
        }
        if (triedStopWithSendFailed) {
            Utils.showToast("指令发送失败，请检查设备连接与配置是否正确");
            stopBluetoothConnect();
            return;
        }
        triedStopWithSendFailed = true;
        mExhOpaqueCalibrate.stopCalibrate();
    }

    /**
     * Clears the pending command and failure flag, stops the calibrator, then onStopCalbrate
     * closes and destroys the connector and leaves the screen.
     */
    protected void bluetoothDidDisconnected() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        triedStopWithSendFailed = false;
        lastestSendCommand = null;
        mExhOpaqueCalibrate.stopCalibrate();
        onStopCalbrate();
        Utils.closeDialog();
    }

    protected void bluetoothDidConnected() {
        Utils.closeDialog();
        // Keeps the screen on while connected; the flag is cleared again on disconnect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (lastestSendCommand == null) {
            mExhOpaqueCalibrate.startCalibrate();
        } else
            sendDataToBluetooth(lastestSendCommand, false);
    }

    /**
     * cancelable has no effect; the bytes go straight to the connector.
     */
    public void sendDataToBluetooth(byte[] datas, boolean cancelable) {
        mRemote.write(datas);
    }


    private void resetUI() {
        btnConfig.setVisibility(View.VISIBLE);
        tv_operate_tips.setText("请将设备置于清洁环境\n插入滤光片");
        tv_initial_magnification.setText("");
        tv_amand_magnification.setText("");
        tv_measured_value.setText("");
        tv_average_value.setText("");
    }

    /**
     * Synchronized and re-entrant from the start button and onServiceConnected. It returns false
     * on bad configuration, and returns true if a run is active without re-reading settings.
     */
    public synchronized boolean initDevice(boolean startConfig) {
        if (in_detecting) {
            return true;
        }
        // Index plus first radio id plus one; for example, saved index 0 gives
        // rb_exh_opaque_01_bacharach_bomb + 1.
        deviceType = PreferenceManager.getDefaultSharedPreferences(this).getInt("PREF_EXH_OPAQUE_DEVICE", 0) + R.id.rb_exh_opaque_01_bacharach_bomb + 1;
        try {
            // Maps back to a string id as exh_opaque_text_1 + index + 1. getString throws if no
            // such resource exists, which sends the user back.
            detectDeviceName = ActivityExhaustOpaqueCalibrate.this.getString(deviceType - R.id.rb_exh_opaque_01_bacharach_bomb + R.string.exh_opaque_text_1);
        } catch (Exception e) {
            onBackPressed();
            Utils.showToast("设备错误(" + deviceType + ")，请重新配置检测设备型号");
            return false;
        }
        tv_device_name.setText(detectDeviceName);


        //通信方式
        int commMode = AppApplication.instance().getConfigInt("PREF_EXH_COMM_MODE", 0) + R.id.rb_exh_comm_mode_1_bt;

        //蓝牙
        if (commMode == R.id.rb_exh_comm_mode_1_bt) {
            mDevice = AppApplication.instance().getConfig("PREF_BLUETOOTH_DEVICE_EXH_OPAQUE", SavedBluetoothDevice.class);
            if (mDevice == null) {
                Utils.showToast("请先配置设备");
                if (startConfig)
                    startActivity(new Intent(Constant.INTENT_ACTION_SETTINGS));
                return false;
            }
            // A connector of the right type is reused with its address updated. A connector of the
            // other type is destroyed and replaced, and the replacement is subscribed to
            // remote_event.
            if (mRemote == null || !(mRemote instanceof RemoteConnectorBT)) {
                if (mRemote != null) {
                    mRemote.destroy();
                    mRemote = null;
                }
                mRemote = new RemoteConnectorBT(mDevice.address);
                mRemote.observe(remote_event);
            } else
                ((RemoteConnectorBT) mRemote).address(mDevice.address);
        }
        //WIFI
        else {
            wifiSsid = AppApplication.instance().getConfigString("PREF_EXH_WIFI_NAME", "");
            wifiPwd = AppApplication.instance().getConfigString("PREF_EXH_WIFI_PWD", "");
            String host = AppApplication.instance().getConfigString("PREF_EXH_WIFI_IP", "");
            int port = AppApplication.instance().getConfigInt("PREF_EXH_WIFI_PORT", 0);
            // An unset port reads as 0 and is rejected together with an empty host.
            if (TextUtils.isEmpty(host) || port < 1) {
                Utils.showToast("设备通讯信息配置不正确");
                if (startConfig)
                    startActivity(new Intent(Constant.INTENT_ACTION_SETTINGS));
                return false;
            }
            if (mRemote == null || !(mRemote instanceof RemoteConnectorTcp)) {
                if (mRemote != null) {
                    mRemote.destroy();
                    mRemote = null;
                }
                mRemote = new RemoteConnectorTcp(host, port).bindWIFI(wifiSsid, wifiPwd);
                mRemote.observe(remote_event);
            } else {
                ((RemoteConnectorTcp) mRemote).bindHost(host, port).bindWIFI(wifiSsid, wifiPwd);
            }
        }

        // Only these two models get a calibrator. For any other model a toast is shown, the button
        // and any earlier calibrator stay unchanged, and the method still returns true.
        if (deviceType == R.id.rb_exh_opaque_13_laoying_7004) {
            mExhOpaqueCalibrate = new ExhOpaqueCalibrateLaoYing7004(this);
            btnStart.setEnabled(true);
        } else if (deviceType == R.id.rb_exh_opaque_15_laoyingold_7004) {
            mExhOpaqueCalibrate = new ExhOpaqueCalibrateLaoYingOld7004(this);
            btnStart.setEnabled(true);
        } else {
            Utils.showToast("尚未实现单点校准，请返回");
        }
        tv_operate_tips.setText("请将设备置于清洁环境并插入滤光片");
        tv_device_name.setText(detectDeviceName);
        // Registers this activity so calibrator callbacks reach the UI and the connector.
        if (mExhOpaqueCalibrate != null)
            mExhOpaqueCalibrate.onExhIdleCalibrateListener(this);
        return true;
    }


    @Override
    public void onBackPressed() {
        // For supported models with a calibrator, Back asks it to stop. Leaving happens later
        // through onStopCalbrate.
        if (mExhOpaqueCalibrate != null && (deviceType == R.id.rb_exh_opaque_13_laoying_7004 || deviceType == R.id.rb_exh_opaque_15_laoyingold_7004)) {
            mExhOpaqueCalibrate.stopCalibrate();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the Wi-Fi screen, a started calibration goes on with its connect or start.
        if (requestCode == 1001 && in_detecting) {
            if (mExhOpaqueCalibrate.preConnect()) {
                lastestSendCommand = null;
                startConnectToBluetooth(mDevice != null ? mDevice.address : "", 10000);
            } else
                mExhOpaqueCalibrate.startCalibrate();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Device setup waits for the service connection; inited is a base-class flag.
     */
    @Override
    protected void onServiceConnected() {
        this.inited = true;
        this.initDevice(true);
    }

    /**
     * Nothing is added, so the menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Runs for every connector event and updates views directly. CLOSED tears down first and then
     * shows the closing message.
     */
    protected final Consumer<RemoteEvent<byte[]>> remote_event = new Consumer<RemoteEvent<byte[]>>() {
        @Override
        public void accept(RemoteEvent<byte[]> e) throws Exception {
            switch (e.code) {
                case RemoteEvent.CLOSED:
                    bluetoothDidDisconnected();
                    tv_operate_tips.setText(e.message);
                    break;
                case RemoteEvent.CONNECTING:
                case RemoteEvent.CLOSING:
                    tv_operate_tips.setText(e.message);
                    break;
                case RemoteEvent.CONNECTED:
                    bluetoothDidConnected();
                    break;
                case RemoteEvent.RECEIVED:
                    didReceiveDataFromBluetooth(e.data);
                    break;
                case RemoteEvent.SENDED:
                    didSendDataToBluetooth(true, e.data);
                    break;
                case RemoteEvent.SEND_TIMEOUT:
                case RemoteEvent.SEND_FAILED:
                    didSendDataToBluetooth(false, e.data);
                    break;
                case RemoteEvent.CONNECT_TIMEOUT:
                case RemoteEvent.CONNECT_FAILED:
                    // A failed connect returns to idle and clears in_detecting, so the next start
                    // press begins a new run.
                    btnStart.setText("开始校准");
                    resetUI();
                    tv_operate_tips.setText(e.message);
                    in_detecting = false;
                    break;
            }
        }
    };


    @Override
    public void onCalAmended() {
        Utils.showToast("校准成功，请返回");
    }

    /**
     * Calls super.onBackPressed directly, because this class's override would only call
     * stopCalibrate again instead of leaving.
     */
    @Override
    public void onStopCalbrate() {
        stopBluetoothConnect();
        if (mRemote != null) {
            mRemote.destroy();
        }
        super.onBackPressed();
    }

    @Override
    public void onCalOperateChange(String s) {
        tv_operate_tips.setText(s);
    }

    @Override
    public void onCalDataChange(float measured, float average, float original, float amend) {
        // Two decimals in the default locale; for example, 1.234f shows as "1.23".
        tv_initial_magnification.setText(String.format("%.2f", original));
        tv_amand_magnification.setText(String.format("%.2f", amend));
        tv_measured_value.setText(String.format("%.2f", measured));
        tv_average_value.setText(String.format("%.2f", average));
    }

    @Override
    public void onCalSendCommand(byte[] sendbuf) {
        // A null command is ignored. Otherwise it is stored for bluetoothDidConnected to write
        // once the connect completes.
        if (sendbuf == null)
            return;
        lastestSendCommand = sendbuf;
        startConnectToBluetooth(mDevice == null ? "" : mDevice.address, 10000);
    }
}
