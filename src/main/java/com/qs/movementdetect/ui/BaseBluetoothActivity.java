/*
 * Base activity that runs one Bluetooth link through a BluetoothChatService and turns the
 * service's handler messages into three callbacks for subclasses: connected, data received and
 * data sent. A caller starts with startConnectToBluetooth. It shows a progress dialog, arms a
 * connect timeout, then either starts the service or connects to the bonded device whose name or
 * address matches the requested string. Once the service reports a device name, the first
 * connection sends a device-info read command. bluetoothDidConnected is reported only after the
 * reply fills version, voltage and temperature. Sends can arm a response timeout that the next
 * read cancels, and all link state is changed inside mHandler's callback.
 */
package com.qs.movementdetect.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;

import com.qs.baseframe.ui.BaseFormActivity;
import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.R;
import com.qs.movementdetect.utils.bluetooth.BluetoothChatService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class BaseBluetoothActivity extends BaseFormActivity {
    private static final String TAG = "BaseBluetoothActivity";

    // Message types sent from the BluetoothChatService Handler
    private static final int MESSAGE_STATE_CHANGE = -101;
    private static final int MESSAGE_READ = -102;
    private static final int MESSAGE_WRITE = -103;
    private static final int MESSAGE_DEVICE_NAME = -104;
    private static final int MESSAGE_DISCONNECT = -107;

    // Message types
    private static final int MESSAGE_RESPONSE_TIMEOUT = 101;
    /**
     * Posted by this class to its own handler with a delay. They are positive so they never equal
     * the negative service message codes handled in the same switch.
     */
    private static final int MESSAGE_CONNECT_TIMEOUT = 105;

    // Key names received from the BluetoothChatService Handler
    private static final String DEVICE_NAME = "device_name";

    // Intent request codes
    private static final int REQUEST_ENABLE_BT = 501;

    // device info; a negative version means it has not been read yet
    protected float mDeviceVersion = -1;
    /**
     * Decoded from the same device-info reply as the version: each is a 16-bit big-endian value
     * divided by 100.
     */
    protected float mDeviceVoltage;
    protected float mDeviceTempre;

    /**
     * Ten seconds in milliseconds. It is the default connect timeout and also the response timeout
     * armed by sendDataToBluetooth.
     */
    protected static final int DEVICE_CONNECT_TIMEOUT = 10 * 1000;

    // Name of the connected device
    private String mConnectedDeviceName = null;
    // String buffer for outgoing messages
    private StringBuffer mOutStringBuffer;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    private BluetoothChatService mChatService = null;
    /**
     * Set true only on STATE_CONNECTED and cleared on connecting, listen, none, disconnect and
     * connect failure.
     */
    private boolean isDeviceConnected = false;
    /**
     * Matched against both the name and the hardware address of each bonded device.
     */
    private String deviceNamePreToConnect;
    /**
     * Candidate devices for the current attempt. On a connect failure the head is dropped and the
     * next one is tried.
     */
    private List<BluetoothDevice> mPairedDevices = null;
    /**
     * Lets only the first STATE_LISTEN after a service start trigger connectKownDevice;
     * startConnectToBluetooth sets it back to true before calling start.
     */
    private boolean isFirstConnect = true;
    /**
     * Created during instance construction without an explicit looper, so it is bound to the
     * looper of the thread that builds the activity, and every state change below runs there.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    // Any incoming data counts as the device's answer, so all pending response
                    // timeouts are cancelled.
                    mHandler.removeMessages(MESSAGE_RESPONSE_TIMEOUT);
                    // While the version is still negative, the first read after connecting is
                    // treated as the device-info reply rather than passed to the subclass.
                    if(mDeviceVersion < 0){
                        // The info request has been answered, so it is no longer the pending
                        // command reported on a response timeout.
                        lastestSendCommand = null;
                        // Example: bytes 1 and 2 of 0x01 and 0x2C give 0x012C = 300, and 300 / 100
                        // = 3.00.
                        mDeviceVersion = ((readBuf[1] & 0xff) << 8
                                | (readBuf[2] & 0xff)) / 100.00f;
                        mDeviceVoltage = ((readBuf[3] & 0xff) << 8
                                | (readBuf[4] & 0xff)) / 100.00f;
                        mDeviceTempre = ((readBuf[5] & 0xff) << 8
                                | (readBuf[6] & 0xff)) / 100.00f;
                        // The connection is reported only here, after the info is known, so
                        // subclasses can rely on the version being set.
                        bluetoothDidConnected();
                    }else{
                        didReceiveDataFromBluetooth(readBuf);
                    }
                    break;
                case MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    boolean isSuccess = true;
                    // construct a string from the buffer
                    String writeMessage = new String(writeBuf);
                    // arg1 of -1 marks a successful write
                    if (msg.arg1 != -1) {
                        isSuccess = false;
                    }
                    // The subclass gets the raw bytes; the String built above is used only for
                    // logging.
                    didSendDataToBluetooth(isSuccess, writeBuf);
                    Log.i(TAG, "MESSAGE_WRITE--->" + writeMessage);
                    break;
                case MESSAGE_DEVICE_NAME:
                    Log.i(TAG, "MESSAGE_DEVICE_NAME");
                    // A device name means the link is up, so the connect timeout must not fire.
                    mHandler.removeMessages(MESSAGE_CONNECT_TIMEOUT);
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(
                            DEVICE_NAME);
                    // Once a version has been read, later connections in this activity skip the
                    // info request and report at once.
                    if(mDeviceVersion < 0){
                        // request the device info before reporting the connection
                        lastestSendCommand = new byte[4];
                        lastestSendCommand[0] = COMMAND_HEADER;
                        lastestSendCommand[1] = COMMAND_DEVICE;
                        lastestSendCommand[2] = COMMAND_DEVICE_READ;
                        lastestSendCommand[3] = -54;
                        // Sent with waitForResponse true, so a silent device triggers
                        // MESSAGE_RESPONSE_TIMEOUT; the reply arrives in the MESSAGE_READ branch.
                        sendDataToBluetooth(lastestSendCommand);
                    }else{
                        bluetoothDidConnected();
                    }
                    break;
                case MESSAGE_DISCONNECT:
                    Log.i(TAG, "MESSAGE_DISCONNECT");
                    isDeviceConnected = false;
                    bluetoothDidDisconnected();
                    break;
                case MESSAGE_STATE_CHANGE:
                // The connect timeout shows its toast and then runs the same arg1 switch as a
                // state change; sendEmptyMessageDelayed leaves arg1 at 0.
                case MESSAGE_CONNECT_TIMEOUT:
                    if (msg.what == MESSAGE_CONNECT_TIMEOUT) {
                        Utils.showToast("连接设备超时");
                    }
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case BluetoothChatService.STATE_CONNECTED:
                            Log.i(TAG, "STATE_CONNECTED");
                            isDeviceConnected = true;
                            break;
                        case BluetoothChatService.STATE_CONNECTING:
                            Log.i(TAG, "STATE_CONNECTING");
                            isDeviceConnected = false;
                            break;
                        case BluetoothChatService.STATE_LISTEN:
                            Log.i(TAG, "STATE_LISTEN");
                            // Listening after having been connected means the link dropped.
                            // Otherwise it is the first listen after start, which begins the
                            // connection to the bonded device.
                            if (isDeviceConnected) {
                                isDeviceConnected = false;
                                bluetoothDidDisconnected();
                            } else {
                                isDeviceConnected = false;
                                if (isFirstConnect) {
                                    isFirstConnect = false;
                                    connectKownDevice();
                                }
                            }

                            break;
                        case BluetoothChatService.STATE_NONE:
                            Log.i(TAG, "STATE_NONE");
                            isDeviceConnected = false;
                            bluetoothDidDisconnected();
                            break;
                    }

                    break;
                // The current candidate could not be reached; try the next one or give up when the
                // list is empty.
                case MESSAGE_CONNECT_FAILED:
                    Log.i(TAG, "MESSAGE_CONNECT_FAILED");
                    mHandler.removeMessages(MESSAGE_CONNECT_TIMEOUT);
                    isDeviceConnected = false;
                    if (mPairedDevices != null && mPairedDevices.size() > 0) {
                        // The head is always the device just tried, because both connectKownDevice
                        // and the retry below connect to index 0.
                        mPairedDevices.remove(0);
                        if (mPairedDevices.size() > 0){
                            BluetoothDevice device = mBluetoothAdapter
                                    .getRemoteDevice(mPairedDevices
                                            .get(0).getAddress());
                            mChatService.connect(device);
                        }else{
                            mPairedDevices = null;
                            bluetoothDidDisconnected();
                            Utils.showToast("设备连接失败");
                        }
                    } else {
                        bluetoothDidDisconnected();
                        Utils.showToast("设备连接失败");
                    }
                    break;
                // Reported only while connected. The command passed back may be null once the
                // device-info reply has cleared it.
                case MESSAGE_RESPONSE_TIMEOUT:
                    if (isDeviceConnected) {
                        Utils.showToast("设备响应超时，请检查设备连接是否正常");
                        didSendDataToBluetooth(false, lastestSendCommand);
                    }
                    break;
            }
            // Returning false lets the Handler also call its own handleMessage after this
            // callback.
            return false;
        }

    });
    /**
     * A compile-time constant, so the switch above can use it even though it is declared below the
     * handler.
     */
    private static final int MESSAGE_CONNECT_FAILED = -106;
    /**
     * Commands follow the layout built for the info request: header byte, command group byte, then
     * action byte. Groups are listed here.
     */
    protected static final byte COMMAND_DEVICE = 9;//设备基本信息
    protected static final byte COMMAND_SLIP_SIDE = 1;
    protected static final byte COMMAND_BRAKE = 2;
    protected static final byte COMMAND_LIGHT = 3;
    protected static final byte COMMAND_TAILGAS = 4;
    protected static final byte COMMAND_SMOKE = 5;

    /**
     * Action codes repeat across groups (for example -63 is also start and open), so they only
     * mean something together with the group byte.
     */
    protected static final byte COMMAND_DEVICE_READ = -63;//读取设备信息
    protected static final byte COMMAND_SLIP_SIDE_START = -63;
    protected static final byte COMMAND_SLIP_SIDE_STOP = -62;
    protected static final byte COMMAND_SLIP_SIDE_READ_CURRENT = -47;
    protected static final byte COMMAND_SLIP_SIDE_MAX = -39;
    protected static final byte COMMAND_BRAKE_READ = -47;
    protected static final byte COMMAND_LIGHT_READ = -47;
    protected static final byte COMMAND_LIGHT_FAR = -61;
    protected static final byte COMMAND_TAILGAS_READ = -47;
    protected static final byte COMMAND_TAILGAS_OPEN = -63;
    protected static final byte COMMAND_TAILGAS_CLOSE = -62;
    protected static final byte COMMAND_SMOKE_CLEAR_MAX = -88;
    protected static final byte COMMAND_SMOKE_CALIBRATE = -94;
    protected static final byte COMMAND_SMOKE_READ_MAX = -87;
    protected static final byte COMMAND_HEADER = -91;//头定义
    /**
     * The command reported back to didSendDataToBluetooth when the response timeout fires. This
     * class sets it only for the info request.
     */
    protected byte[] lastestSendCommand;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        // A device without Bluetooth has no default adapter; startConnectToBluetooth then shows
        // the same toast and returns early.
        if (mBluetoothAdapter == null) {
            Utils.showToast("蓝牙功能不可用");
        }
    }

    /**
     * Collects the bonded devices whose name or address equals deviceNamePreToConnect and connects
     * to the first. With more than one match it reports disconnected, closes the dialog and shows
     * a toast before that connect; with none it gives up.
     */
    private void connectKownDevice() {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                .getBondedDevices();
        // The list is reused across attempts, so stale candidates from an earlier failure are
        // cleared.
        if(mPairedDevices == null){
            mPairedDevices = new ArrayList<BluetoothDevice>();
        }else{
            mPairedDevices.clear();
        }
        // If there are paired devices
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                Log.d(TAG, String.valueOf(device.getName()));
                // 这里获取指定的设备

                if (deviceNamePreToConnect.equals(device.getAddress())
                        || deviceNamePreToConnect.equals(device.getName())) {
                    mPairedDevices.add(device);
                }
            }
        }
        if (mPairedDevices != null && mPairedDevices.size() > 0) {
            if (mPairedDevices.size() > 1) {
                bluetoothDidDisconnected();
                Utils.closeDialog();
                Utils.showToast("发现两个以上已配对的设备:"+ deviceNamePreToConnect + "\n请在系统蓝牙设置中取消未使用的已配对设备");
            }
            // Looks the device up again by address to get the BluetoothDevice handed to the chat
            // service.
            BluetoothDevice device = mBluetoothAdapter
                    .getRemoteDevice(mPairedDevices.get(0).getAddress());
            mChatService.connect(device);
        } else {
            bluetoothDidDisconnected();
            Utils.closeDialog();
            Utils.showToast("未发现配置的设备:" + deviceNamePreToConnect + "，请在系统蓝牙设置中配对设备");
            // The connect timeout is cancelled so a second, timeout toast does not follow the
            // no-device toast.
            mHandler.removeMessages(MESSAGE_CONNECT_TIMEOUT);
        }
    }

    /**
     * Uses the ten-second default timeout.
     */
    protected void startConnectToBluetooth(String deviceName) {
        startConnectToBluetooth(deviceName, DEVICE_CONNECT_TIMEOUT);
    }

    protected void startConnectToBluetooth(String deviceNamePreToConnect,
                                           int connectimeout) {
        if (mBluetoothAdapter == null) {
            Utils.showToast("蓝牙功能不可用");
            return;
        }

        if (null == deviceNamePreToConnect
                || deviceNamePreToConnect.equals("")) {
            Utils.showToast("蓝牙设备名称为空");
            return;
        }
        // If BT is not on, request that it be enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            // When Bluetooth is off, this only asks the user to enable it and returns without
            // starting a connection or timeout.
            Intent enableIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else {
            if (isDeviceConnected) {
                // Already connected: report success again instead of reconnecting.
                bluetoothDidConnected();
                return;
            }
            Utils.processDialog(this, "正在连接设备...");
            this.deviceNamePreToConnect = deviceNamePreToConnect;
            // Armed before the service is set up. It is cancelled by a device name, a connect
            // failure, no matching device, stopBluetoothConnect or a disconnect callback.
            mHandler.sendEmptyMessageDelayed(MESSAGE_CONNECT_TIMEOUT,
                    connectimeout);
            if (mChatService == null) {
                setupChat();
            }
            if (mChatService != null) {
                // Only if the state is STATE_NONE, do we know that we haven't
                // started already
                if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
                    // Start the Bluetooth chat services
                    isFirstConnect = true;
                    // The connection itself starts when the service later reports STATE_LISTEN,
                    // because isFirstConnect is true.
                    mChatService.start();
                } else {
                    // The service is already running, so connect to the bonded device directly
                    // instead of waiting for a listen state.
                    connectKownDevice();
                }

            }
        }
    }

    /**
     * When connected, the disconnect is reported later through the service's state messages;
     * otherwise bluetoothDidDisconnected is called at once.
     */
    public void stopBluetoothConnect() {
        if (mHandler != null) {
            mHandler.removeMessages(MESSAGE_RESPONSE_TIMEOUT);
            mHandler.removeMessages(MESSAGE_CONNECT_TIMEOUT);
        }
        if (isDeviceConnected) {
            Utils.processDialog(this, "正在断开设备连接...");
            // Make sure we're not doing discovery anymore
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.cancelDiscovery();
            }
            // Stop the Bluetooth chat services
            if (mChatService != null) {
                mChatService.stop();
            }
        } else {
            bluetoothDidDisconnected();
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press while connected only disconnects; the activity closes on a later
        // press.
        if (isDeviceConnected) {
            stopBluetoothConnect();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mChatService != null) {
            mChatService.stop();
        }
        // Drops every pending timeout so none fires after the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Set up the background operations for chat.
     */
    private void setupChat() {
        // The service gets mHandler, so its state, read, write and failure messages come back to
        // handleMessage above.
        Log.d(TAG, "setupChat()");

        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = new BluetoothChatService(this, mHandler);

        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");
    }

    public boolean isDeviceConnected() {
        return isDeviceConnected;
    }

    /**
     * Sends a message and waits for the device's response.
     *
     * @param message the bytes to send.
     */
    public void sendDataToBluetooth(byte[] message) {
        sendDataToBluetooth(message, true);
    }

    /**
     * STATE_LISTEN is also accepted as sendable. An empty array sends nothing and calls no
     * callback.
     */
    public void sendDataToBluetooth(byte[] message, boolean waitForResponse) {
        // Check that we're actually connected before trying anything
        if (mChatService == null
                || (mChatService.getState() != BluetoothChatService.STATE_CONNECTED
                && mChatService.getState() != BluetoothChatService.STATE_LISTEN)) {
            Utils.showToast("设备未连接");
            Utils.closeDialog();
            didSendDataToBluetooth(false, message);
            return;
        }

        // Check that there's actually something to send
        if (message.length > 0) {
            // 发送完数据，就需要开始定时，等待设备的回应，如果超过了指定的时间，则认为回应失败
            // Get the message bytes and tell the BluetoothChatService to write
            if(waitForResponse){
                // One timeout is queued per send; the next read removes all of them at once.
                mHandler.sendEmptyMessageDelayed(MESSAGE_RESPONSE_TIMEOUT,
                        DEVICE_CONNECT_TIMEOUT);
            }
            mChatService.write(message);

            // Reset out string buffer to zero
            mOutStringBuffer.setLength(0);
        }
    }

    /**
     * Returns the bytes as space-prefixed two-digit hex, e.g. {0x0A, -1} gives " 0A FF", and logs
     * the same text under the given tag.
     */
    protected String printBytes(String tag, byte[] bytes) {
        if (null == bytes) {
            Log.d(tag, "null data");
            return null;
        } else {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {

                sb.append(" ");
                sb.append(String.format("%02X", b & 0xFF));
            }
            Log.d(tag, sb.toString());
            return sb.toString();

        }
    }

    /**
     * Subclasses that override this should call super, so that pending response and connect
     * timeouts are cancelled.
     */
    protected void bluetoothDidDisconnected() {
        if (mHandler != null) {
            mHandler.removeMessages(MESSAGE_RESPONSE_TIMEOUT);
            mHandler.removeMessages(MESSAGE_CONNECT_TIMEOUT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The menu filled in by super must contain R.id.menu_save, because findItem returns null
        // when the item is absent.
        menu.findItem(R.id.menu_save)
                .setVisible(false);
        return true;
    }

    /**
     * Called on mHandler's thread after the device info is read, or at once when a connection
     * already exists.
     */
    protected abstract void bluetoothDidConnected();

    /**
     * Receives every read after the device-info reply, in arrival order.
     */
    protected abstract void didReceiveDataFromBluetooth(byte[] receiveData);

    /**
     * isSuccess is false when the link is not connected, when the service reports a write arg1
     * other than -1, or when the response timeout fires.
     */
    protected abstract void didSendDataToBluetooth(boolean isSuccess,
                                                   byte[] writeBuf);
}
