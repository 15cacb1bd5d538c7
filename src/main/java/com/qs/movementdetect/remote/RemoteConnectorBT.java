/*
 * Adds Bluetooth transport to RemoteConnector. doInnerConnect first tries a classic RFCOMM socket,
 * whose streams feed the base reader and writer unchanged, and falls back to a GATT connection
 * when that connect throws. A non-null bluetoothGatt marks GATT mode, and every override checks
 * it: data then arrives through characteristic callbacks instead of polling, and writes go to each
 * writable characteristic found during service discovery. connectWithGatt and doInnerWrite block
 * the io thread on latches that the GATT callbacks count down, and doInnerClose also releases the
 * socket, GATT handle and characteristic lists.
 */
package com.qs.movementdetect.remote;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;

import com.orhanobut.logger.Logger;
import com.qs.movementdetect.AppApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 蓝牙连接
 */
public class RemoteConnectorBT extends RemoteConnector {
    /**
     * Service UUID passed to the RFCOMM socket in the classic path.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Identifies the descriptor that enableNotification writes.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    protected String address;
    private BluetoothGatt bluetoothGatt;
    private List<BluetoothGattService> mServiceList;
    /**
     * Characteristics with write or write-without-response that were probed during discovery; one
     * is removed when its write callback reports not permitted, and an empty list means the GATT
     * link cannot send.
     */
    private List<BluetoothGattCharacteristic> mWriters = new ArrayList<>();
    /**
     * Created for each GATT write and counted down by the first successful write callback; null
     * outside a write, so the probe writes done during discovery release nothing.
     */
    private CountDownLatch lockWrite = null;
    /**
     * Created for each GATT attempt and released only when service discovery finishes.
     */
    private CountDownLatch lockConnect;
    private BluetoothSocket mSocket = null;
    private boolean doFindWriter = false;
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // After doInnerClose has cleared bluetoothGatt, state changes from the released handle
            // are ignored.
            if (bluetoothGatt == null) return;
            Logger.d("RemoteConnector onConnectionStateChange status:" + status + "  newState:" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // If discovery cannot start, nothing releases lockConnect, so the connect fails by
                // timeout after TIMEOUT_CONNECT.
                if (!gatt.discoverServices()) {
                    Logger.d("RemoteConnector discoverServices failed");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                // The link is gone: the close clears the handle and writers and reports it.
                close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger.d("RemoteConnector onServicesDiscovered status:" + status);
            // Rebuilds the writer list on every discovery; each characteristic is logged, notify
            // or indicate ones get notifications enabled, and writable ones are probed and kept,
            // while the write callbacks later drop any that reject the probe.
            mServiceList = gatt.getServices();
            mWriters.clear();
            byte packet[] = {0x01};//探测可写通道时写入的数据
            doFindWriter = true;
            //discover services and characteristics for this device
            for (BluetoothGattService ser : mServiceList) {
                for (BluetoothGattCharacteristic character : ser.getCharacteristics()) {
                    final StringBuilder stringBuilder = new StringBuilder();
                    if ((character.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                        stringBuilder.append(" -").append("notify");
                    if ((character.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
                        stringBuilder.append(" -").append("indicate");
                    if ((character.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
                        stringBuilder.append(" -").append("write");
                    if ((character.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
                        stringBuilder.append(" -").append("write_no_response");
                    if ((character.getProperties() & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0)
                        stringBuilder.append(" -").append("signed_write");
                    Logger.d("RemoteConnector found：\n Service:" + ser.getUuid() + " \n Characteristic: " + character.getUuid() + "\n Property:" + stringBuilder.toString());
                    if ((character.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                            || (character.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                        enableNotification(gatt, character);
                    }
                    if ((character.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                            || (character.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                        try {
                            character.setValue(packet);
                            // The return value is not checked, so the characteristic is kept
                            // whether or not the write was queued.
                            gatt.writeCharacteristic(character);
                            mWriters.add(character);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
            // Released even when no writer was found; connectWithGatt then reports that the device
            // offers no transport service.
            lockConnect.countDown();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Logger.d("RemoteConnector onCharacteristicChanged:" + characteristic.getUuid() + " :" + printBytes(null, characteristic.getValue()));
            // Notified values become RECEIVED events through onReceivedDatas, which replaces
            // socket polling in GATT mode.
            onReceivedDatas(characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Status 0 releases a waiting write; other failure statuses are only logged, so the
            // waiting write runs until its timeout.
            if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                mWriters.remove(characteristic);//移除非法输出频道
            } else {
                Logger.d("RemoteConnector onCharacteristicWrite【" + status + "】:" + characteristic.getUuid() + " :" + printBytes(null, characteristic.getValue()));
                if (status == 0 && null != lockWrite) {
                    lockWrite.countDown();
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Logger.d("RemoteConnector onCharacteristicRead【" + status + "】:" + printBytes(null, characteristic.getValue()));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Logger.d("RemoteConnector onDescriptorWrite【" + status + "】:" + printBytes(null, descriptor.getValue()));
        }
    };
    private final BluetoothAdapter mAdapter;

    public RemoteConnectorBT(String address) {
        super();
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        address(address);
    }

    /**
     * Returns this so calls can be chained; the new address takes effect at the next connect.
     */
    public RemoteConnectorBT address(String address) {
        this.address = address;
        return this;
    }

    @Override
    protected void doInnerConnect() throws Exception {
        if (!mAdapter.isEnabled()) {//蓝牙未开
            // The base connector reports this IOException as CONNECT_FAILED.
            throw new IOException("蓝牙未开启");
        }
        BluetoothDevice device = mAdapter.getRemoteDevice(address);//远程蓝牙设备
        mAdapter.cancelDiscovery();
        try {
            //先尝试原生蓝牙连接
            mSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
            // Blocks until connected or failed; on failure the streams stay null and the GATT path
            // is tried instead.
            mSocket.connect();
        } catch (Exception e) {
            e.printStackTrace();
            //再尝试低功耗蓝牙连接
            connectWithGatt(device);
            return;
        }
        // With these streams set, the base reader and writer work over the RFCOMM socket.
        mSocketInput = mSocket.getInputStream();
        mSocketOutput = mSocket.getOutputStream();
    }

    protected void connectWithGatt(BluetoothDevice device) throws Exception {
        // Waits up to TIMEOUT_CONNECT for service discovery; the TimeoutException thrown on expiry
        // is reported by the base as CONNECT_TIMEOUT.
        lockConnect = new CountDownLatch(1);
        bluetoothGatt = device.connectGatt(AppApplication.instance(), true, gattCallback);
        if (!lockConnect.await(TIMEOUT_CONNECT, TimeUnit.MILLISECONDS))
            throw new TimeoutException("");
        // If a disconnect during discovery has already closed and cleared the handle, the writer
        // check is skipped.
        if (bluetoothGatt != null) {
            if (mWriters.size() < 1) {
                throw new IOException("未发现该设备提供的传输服务");
            }
        }
    }


    @Override
    public boolean isConnected() {
        //增加对gatt连接的判断
        boolean is_linked = bluetoothGatt == null ? mSocketInput != null && mSocketOutput != null : mWriters.size() > 0;
        // In GATT mode the link counts as up while any writer characteristic remains; unlike the
        // base check, closer_dispose is not consulted.
        return connector_dispose != null
                && is_linked
                && writeEmitter != null;
    }

    //相关置空操作
    @Override
    protected void doInnerClose() {
        // The base step runs first, disposing the subscriptions and streams; the socket and GATT
        // close errors after it are ignored.
        super.doInnerClose();
        if (null != mServiceList) {
            mServiceList.clear();
            mServiceList = null;
        }
        mWriters.clear();
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
            } catch (Exception ex) {
            }
        }
        bluetoothGatt = null;
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (Exception ex) {
            }
        }
        mSocket = null;
    }

    @Override
    protected void doInnerRead() throws Exception {
        // In GATT mode each poll tick does nothing, because data arrives through
        // onCharacteristicChanged.
        if (bluetoothGatt == null) {
            super.doInnerRead();
        }
    }

    @Override
    protected void doInnerWrite(byte[] data) throws Exception {
        //1.普通蓝牙：使用父类实现
        if (bluetoothGatt == null) {
            // Classic socket path: the base writes to the RFCOMM output stream.
            super.doInnerWrite(data);
        } else {//2.低功耗蓝牙：使用子类特有方式实现
            if (mWriters.size() < 1) {
                // With no writer left the connection is closed; the IOException becomes a
                // SEND_FAILED event in doWrite.
                close();
                throw new IOException("未发现该设备的传输服务");
            }
            // One latch covers all characteristics, and the data goes to every writer; with two
            // writers, the first success callback releases it, so one accepted copy counts as
            // sent.
            lockWrite = new CountDownLatch(1);
            for (BluetoothGattCharacteristic writer : mWriters) {
                writer.setValue(data);
                bluetoothGatt.writeCharacteristic(writer);
            }
            // Waits up to TIMEOUT_CONNECT; the latch is cleared on both outcomes so stray
            // callbacks release nothing afterwards.
            if (!lockWrite.await(TIMEOUT_CONNECT, TimeUnit.MILLISECONDS)) {
                lockWrite = null;
                throw new IOException("数据传输超时");
            } else lockWrite = null;
        }
    }

    //region 低功耗专用方法
    public boolean enableNotification(BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic characteristic) {
        //开启通知
        boolean ret = mBluetoothGatt.setCharacteristicNotification(characteristic, true);
        // When setCharacteristicNotification fails, no descriptor is written. Only the client
        // configuration descriptor is written. Notify wins over indicate when both are supported.
        if (ret) {
            // Each descriptor with the client-configuration UUID is written, and no other
            // descriptor.
            for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                if (descriptor == null || !CLIENT_CONFIG_UUID.equals(descriptor.getUuid())) continue;
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                }
                mBluetoothGatt.writeDescriptor(descriptor);
            }
        }
        // The result reflects only setCharacteristicNotification, not whether the descriptor write
        // later succeeds.
        return ret;
    }
    //endregion
}
