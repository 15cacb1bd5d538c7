/*
 * Runs the zero calibration of an exhaust opacity meter over Bluetooth or TCP. Once the service
 * connects, initDevice reads the saved model and link settings and builds the matching connector
 * and calibrator. The start button begins a run, either by connecting first or by letting the
 * calibrator start. The calibrator asks for commands through onCalSendCommand, which stores the
 * command and connects; the CONNECTED event then writes the command or starts calibration.
 * remote_event routes connector events to the UI and the calibrator, and the close path ends in
 * onStopCalbrate, which leaves the screen.
 */
package com.qs.movementdetect.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.qs.baseframe.ui.BaseFormActivity;
import com.qs.baseframe.utils.RxTimer;
import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.AppApplication;
import com.qs.movementdetect.R;
import com.qs.movementdetect.exhdetect.IExhOpaqueClearZero;
import com.qs.movementdetect.exhdetect.impl.ExhOpaqueClearZeroLaoYing7004;
import com.qs.movementdetect.model.SavedBluetoothDevice;
import com.qs.movementdetect.remote.RemoteConnector;
import com.qs.movementdetect.remote.RemoteConnectorBT;
import com.qs.movementdetect.remote.RemoteConnectorTcp;
import com.qs.movementdetect.remote.RemoteEvent;
import com.qs.movementdetect.utils.Constant;

import io.reactivex.functions.Consumer;

public class ActivityExhauseOpaqueClearZero extends BaseFormActivity
    implements IExhOpaqueClearZero.OnExhOpaqueCleaZeroListener {
  /**
   * Holds a radio-button id (saved index plus the first model's id), or -1 before initDevice has
   * run.
   */
  private int deviceType = -1;
  private RemoteConnector mRemote;
  /**
   * The command the calibrator last asked to send; null means a new connection should start
   * calibration instead of writing a command.
   */
  protected byte[] lastestSendCommand;
  private IExhOpaqueClearZero mExhOpaqueClearZero;
  private SavedBluetoothDevice mDevice;
  private TextView tv_device_name, tv_operate_tips, tv_measured_value, tv_operate_times;
  private Button btnStart;
  private View btnConfig;
  private String detectDeviceName = "";
  private String wifiSsid, wifiPwd;
  /**
   * True from a start tap until a connect failure. While it is set, initDevice returns at once so
   * the connector is not replaced mid-run, and shouldSwitchWifi chooses its hint by it.
   */
  private boolean in_detecting = false;
  private RxTimer rxTimer = new RxTimer();

  protected final Consumer<RemoteEvent<byte[]>> remote_event = new Consumer<RemoteEvent<byte[]>>() {
    @Override public void accept(RemoteEvent<byte[]> event) throws Exception {
      switch (event.code) {
        // A failed connect ends the run: the button and tips are reset and the message is shown.
        case RemoteEvent.CONNECT_FAILED:
        case RemoteEvent.CONNECT_TIMEOUT:
          btnStart.setText("开始调零");
          resetUI();
          tv_operate_tips.setText(event.message);
          in_detecting = false;
          break;
        // Send failures go to didSendDataToBluetooth, which stops on the first failure and closes
        // on the second.
        case RemoteEvent.SEND_FAILED:
        case RemoteEvent.SEND_TIMEOUT:
          didSendDataToBluetooth(false, event.data);
          break;
        case RemoteEvent.CONNECTING:
          tv_operate_tips.setText(event.message);
          break;
        case RemoteEvent.CONNECTED:
          bluetoothDidConnected();
          break;
        case RemoteEvent.SENDING:
          break;
        case RemoteEvent.SENDED:
          didSendDataToBluetooth(true, event.data);
          break;
        case RemoteEvent.RECEIVED:
          didReceiveDataFromBluetooth(event.data);
          break;
        case RemoteEvent.CLOSING:
          tv_operate_tips.setText(event.message);
          break;
        // Disconnection cleanup ends in onStopCalbrate, so a closed connection also leaves the
        // screen.
        case RemoteEvent.CLOSED:
          bluetoothDidDisconnected();
          tv_operate_tips.setText(event.message);
          break;
      }
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_exhaust_opaque_clear_zero);
    init();
    // Without a login the method returns before any view lookup, so no click handler is installed.
    if (!AppApplication.instance().isConnected()) {
      Utils.showToast("用户未登录");
      onBackPressed();
      return;
    }
    tv_operate_tips = findViewById(R.id.tv_operate_tips);
    tv_measured_value = findViewById(R.id.tv_measured_value);
    tv_device_name = findViewById(R.id.tv_device_name);
    tv_operate_times = findViewById(R.id.tv_operate_times);
    btnStart = findViewById(R.id.btn_start);
    btnConfig = findViewById(R.id.btn_config);
    // Stays disabled until initDevice creates a calibrator for a supported model.
    btnStart.setEnabled(false);
    btnStart.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // No calibrator yet: retry the setup, opening settings if the configuration is missing.
        if (mExhOpaqueClearZero == null) {
          initDevice(true);
          return;
        }
        // TCP with a configured WiFi name needs WRITE_SETTINGS; when Utils.requestPermission
        // reports false, this tap ends here.
        if (mRemote instanceof RemoteConnectorTcp && !TextUtils.isEmpty(
            AppApplication.instance().getConfigString("PREF_EXH_WIFI_NAME", "")
        ) && !Utils.requestPermission(
            ActivityExhauseOpaqueClearZero.this,
            Manifest.permission.WRITE_SETTINGS, "配置网络", 0)) {
          return;
        }
        resetUI();
        // The button's own text is the run state: the start label begins a run and any other label
        // stops it.
        if (btnStart.getText().toString().equals("开始调零")) {
          btnStart.setText("结束调零");
          btnConfig.setVisibility(View.GONE);
          in_detecting = true;
          // When shouldSwitchWifi opens the system WiFi settings, no connection is started on this
          // tap; the run goes on in onActivityResult with request 1001.
          if (!(mRemote instanceof RemoteConnectorTcp) || !shouldSwitchWifi()) {
            // preConnect selects the order. Either connect first, with the pending command cleared
            // so CONNECTED starts calibration, or start the calibrator, which later asks for a
            // connection through onCalSendCommand.
            if (mExhOpaqueClearZero.preConnect()) {
              lastestSendCommand = null;
              startConnectToBluetooth(mDevice == null ? "" : mDevice.address, 10000);
            } else {
              mExhOpaqueClearZero.startCalibrate();
            }
          }
        } else {
          btnStart.setText("开始调零");
          mExhOpaqueClearZero.stopCalibrate();
          resetUI();
        }
      }
    });
    btnConfig.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        startActivity(new Intent(Constant.INTENT_ACTION_SETTINGS));
      }
    });
  }

  protected void startConnectToBluetooth(String address, int timeout) {
    // Needs mRemote set by initDevice; the connector already holds its target.
    mRemote.connect();
  }

  private boolean shouldSwitchWifi() {
    // An SSID without a password gets no automatic binding in RemoteConnectorTcp.bindWIFI, so the
    // user switches by hand in the system WiFi screen, which returns to onActivityResult with
    // request 1001.
    if (!TextUtils.isEmpty(wifiSsid) && TextUtils.isEmpty(wifiPwd)) {
      Utils.showToast(in_detecting ? ("请手动切换至设备网络：" + wifiSsid) : "请切换至互联网");
      startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 1001);
      return true;
    }
    return false;
  }

  protected void didReceiveDataFromBluetooth(byte[] datas) {
    // Any received data clears the failure flag, so a later send failure again gets one stop
    // attempt before the connection is closed.
    triedStopWithSendFailed = false;
    mExhOpaqueClearZero.processDatas(datas);
  }

  public void stopBluetoothConnect() {
    mRemote.close();
  }

  /**
   * Set after one send failure. With no data received in between, the next failure closes the
   * connection instead of stopping again.
   */
  private boolean triedStopWithSendFailed = false;

  protected void didSendDataToBluetooth(boolean success, byte[] datas) {
    mRemote.printBytes(
        "bluetooth send " + mExhOpaqueClearZero.getStep() + "---" + success, datas);
    if (success) {
      return;
    }
    // For example: a first failure sets the flag and calls stopCalibrate, and a second shows a
    // toast and closes; the CLOSED event then clears the flag in bluetoothDidDisconnected.
    if (triedStopWithSendFailed) {
      Utils.showToast("指令发送失败，请检查设备连接与配置是否正确");
      stopBluetoothConnect();
    } else {
      triedStopWithSendFailed = true;
      mExhOpaqueClearZero.stopCalibrate();
    }
  }

  /**
   * Clears the pending command and the failure flag, so a later connection starts a fresh
   * calibration; the screen may sleep again.
   */
  protected void bluetoothDidDisconnected() {
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    triedStopWithSendFailed = false;
    lastestSendCommand = null;
    mExhOpaqueClearZero.stopCalibrate();
    onStopCalbrate();
    Utils.closeDialog();
  }

  protected void bluetoothDidConnected() {
    Utils.closeDialog();
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // A pending command means this connect came from onCalSendCommand, so that command is written;
    // otherwise a new calibration starts.
    if (lastestSendCommand == null) {
      mExhOpaqueClearZero.startCalibrate();
    } else {
      sendDataToBluetooth(lastestSendCommand, false);
    }
  }

  public void sendDataToBluetooth(byte[] datas, boolean response) {
    mRemote.write(datas);
  }

  /**
   * Restores the idle screen and shows the config button again.
   */
  private void resetUI() {
    btnConfig.setVisibility(View.VISIBLE);
    tv_operate_tips.setText("请将设备置于清洁环境\n移除滤光片");
    tv_measured_value.setText("");
    tv_operate_times.setText("");
  }

  /**
   * Returns true when ready or when a run is in progress, and false when the saved settings are
   * incomplete or invalid.
   */
  public synchronized boolean initDevice(boolean shouldStartSetting) {
    if (in_detecting) {
      return true;
    }
    // the saved index is offset onto the first device radio button id
    deviceType = PreferenceManager.getDefaultSharedPreferences(this)
        .getInt("PREF_EXH_OPAQUE_DEVICE", 0) + R.id.rb_exh_opaque_01_avl480bt;
    try {
      // the same index is offset onto the first device name string id
      detectDeviceName = getString(deviceType - R.id.rb_exh_opaque_01_avl480bt + R.string.exh_opaque_01);
    } catch (Exception e) {
      onBackPressed();
      Utils.showToast("设备错误(" + deviceType + ")，请重新配置检测设备型号");
      return false;
    }
    tv_device_name.setText(detectDeviceName);
    // Saved mode index 0 maps to the Bluetooth button id; every other index takes the TCP branch
    // below.
    if (AppApplication.instance()
        .getConfigInt("PREF_EXH_COMM_MODE", 0) + R.id.rb_exh_comm_mode_1_bt ==
        R.id.rb_exh_comm_mode_1_bt) {
      mDevice = AppApplication.instance().
          getConfig("PREF_BLUETOOTH_DEVICE_EXH_OPAQUE", SavedBluetoothDevice.class);
      if (mDevice == null) {
        Utils.showToast("请先配置设备");
        if (shouldStartSetting) {
          startActivity(new Intent(Constant.INTENT_ACTION_SETTINGS));
        }
        return false;
      }
      // A connector of the right kind is retargeted. Otherwise the old one is destroyed before the
      // new one is built and observed, so only one connector sends events here.
      if (mRemote != null && mRemote instanceof RemoteConnectorBT) {
        ((RemoteConnectorBT) mRemote).address(mDevice.address);
      } else {
        if (mRemote != null) {
          mRemote.destroy();
          mRemote = null;
        }
        mRemote = new RemoteConnectorBT(mDevice.address);
        mRemote.observe(remote_event);
      }
    } else {
      wifiSsid = AppApplication.instance().getConfigString("PREF_EXH_WIFI_NAME",
          "");
      wifiPwd = AppApplication.instance().getConfigString("PREF_EXH_WIFI_PWD", "");
      String hostname = AppApplication.instance().getConfigString("PREF_EXH_WIFI_IP",
          "");
      int port = AppApplication.instance().getConfigInt("PREF_EXH_WIFI_PORT", 0);
      if (TextUtils.isEmpty(hostname) || port < 1) {
        Utils.showToast("设备通讯信息配置不正确");
        if (shouldStartSetting) {
          startActivity(new Intent(Constant.INTENT_ACTION_SETTINGS));
        }
        return false;
      }
      // bindWIFI runs on every setup, so shouldBind follows the current settings even when the
      // connector is reused.
      if (mRemote != null && mRemote instanceof RemoteConnectorTcp) {
        ((RemoteConnectorTcp) mRemote).bindHost(hostname, port).bindWIFI(wifiSsid, wifiPwd);
      } else {
        if (mRemote != null) {
          mRemote.destroy();
          mRemote = null;
        }
        mRemote = new RemoteConnectorTcp(hostname, port).bindWIFI(wifiSsid, wifiPwd);
        mRemote.observe(remote_event);
      }
    }
    // Only this model gets a calibrator here; for others the start button stays disabled and a
    // toast explains why.
    if (deviceType == R.id.rb_exh_opaque_13_laoying_7004) {
      mExhOpaqueClearZero = new ExhOpaqueClearZeroLaoYing7004(
          ActivityExhauseOpaqueClearZero.this);
      btnStart.setEnabled(true);
    } else {
      Utils.showToast("尚未实现设备调零，请返回");
    }
    tv_operate_tips.setText("请将设备置于清洁环境并移除滤光片");
    tv_device_name.setText(detectDeviceName);
    if (mExhOpaqueClearZero != null) {
      // Registers this activity for the calibrator's callbacks (tips, values, commands, stop).
      mExhOpaqueClearZero.onExhIdleCalibrateListener(this);
    }
    return true;
  }

  @Override public void onBackPressed() {
    // With a calibrator present, back only asks it to stop; super.onBackPressed then runs from
    // onStopCalbrate.
    if (deviceType == R.id.rb_exh_opaque_13_laoying_7004 && mExhOpaqueClearZero != null) {
      mExhOpaqueClearZero.stopCalibrate();
    } else {
      super.onBackPressed();
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the WiFi settings, a started zero run goes on with its connect or start.
    if (requestCode == 1001 && in_detecting) {
      if (mExhOpaqueClearZero.preConnect()) {
        lastestSendCommand = null;
        startConnectToBluetooth(mDevice == null ? "" : mDevice.address, 10000);
      } else {
        mExhOpaqueClearZero.startCalibrate();
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override protected void onServiceConnected() {
    // The service connection triggers setup, opening the settings screen if the configuration is
    // missing.
    inited = true;
    initDevice(true);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override public void onStopCalbrate() {
    // Closes the link, destroys any connector and leaves the screen whether or not a connector
    // existed.
    stopBluetoothConnect();
    if (mRemote != null) {
      mRemote.destroy();
      super.onBackPressed();
    } else {
      super.onBackPressed();
    }
  }

  @Override public void onCalOperateChange(String tips, int second) {
    tv_operate_tips.setText(tips);
    // A second value of 0 clears the countdown instead of showing 0.
    tv_operate_times.setText(second == 0 ? "" : String.valueOf(second));
  }

  @Override public void onCalDataChange(float measured, float average, float original, float amend) {
    // Only the measured value is shown, with two decimals.
    tv_measured_value.setText(String.format("%.2f", measured));
  }

  @Override public void onCalSendCommand(final byte[] cmd) {
    // Null commands are ignored and leave any earlier pending command in place.
    if (cmd == null) {
      return;
    }
    // The command is stored and a connect is requested. For a TCP connector that is already
    // connected, connect sends CONNECTED again at once, so the command is written through
    // bluetoothDidConnected.
    lastestSendCommand = cmd;
    startConnectToBluetooth(mDevice == null ? "" : mDevice.address, 10000);
  }
}
