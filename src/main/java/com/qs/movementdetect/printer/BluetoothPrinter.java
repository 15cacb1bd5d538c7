/*
 * Lets the user pick a paired Bluetooth device, stores its address and then prints the content
 * held in print_args to it. listBluetoothDevice reads the adapter's bonded devices into devices
 * and shows their labels in a dialog. The tap handler copies the chosen address into address and
 * then calls the subclass's print, so print_args should hold the content before the list is shown.
 */
package com.qs.movementdetect.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.qs.baseframe.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 配对的蓝牙打印机基类, 需要和打印机配对后使用.
 */
public abstract class BluetoothPrinter extends IPrinter {
    public String address;
    List<BondedDevice> devices = new ArrayList<>();

public BluetoothPrinter(Context context, String address) {
        super(context);
        this.address = address;
    }
    public static BluetoothAdapter myBluetoothAdapter;//本地蓝牙适配器 非BLE的通用蓝牙适配器
    /**
     * 获取已配对的蓝牙。注意，只能获取已配对的设备
     */
    public boolean listBluetoothDevice() {
        // Get Bluetooth Adapter
        myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter there is nothing to list, so it shows a toast and returns
        // false.
        if (myBluetoothAdapter == null) {
            Utils.showToast("没有找到蓝牙适配器");
            return false;
        }
        // If Bluetooth is not on, request that it be enabled.
        //使能蓝牙
        if (!myBluetoothAdapter.isEnabled()) {
            //引导用户去 开启蓝牙
            Intent bluetoothIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE/*系统基础蓝牙、蓝牙管理 activity*/);
            // Sends the user to the system enable request and returns false without a list. The
            // caller has to call again once Bluetooth is on.
            mContext.startActivity(bluetoothIntent);
            return false;
        }
        //获取已经配对的Bluetooth 设备的集合
        Set<BluetoothDevice> pairedDevices = myBluetoothAdapter.getBondedDevices();
        // Check for paired devices
        if (pairedDevices.size() <= 0) {
            // With no bonded devices there is nothing to pick, so it returns false and shows no
            // dialog.
            return false;
        }
        CharSequence[] devicesName = new CharSequence[pairedDevices.size()];

        // Cleared so that indexes in devices match the dialog items; each label goes in at
        // devices.size()-1, the slot just appended.
        devices.clear();
        for (BluetoothDevice device : pairedDevices) {
            BondedDevice bonded = new BondedDevice(device.getName(), device.getAddress());
            devices.add(bonded);
            devicesName[devices.size()-1] = bonded.toString();
        }
        new AlertDialog.Builder(mContext)
                .setTitle("已配对设备")
                .setItems(devicesName, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped item, and it matches devices because
                        // both were filled in the same loop.
                        address = devices.get(which).address;
                        dialog.dismiss();
                        BluetoothPrinter.this.print(print_args);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
        // true only means the dialog was shown; printing happens later, in the click handler.
        return true;
    }

    /**
     * Name and address of one bonded device; toString builds the dialog label in the form
     * name(address).
     */
    static class BondedDevice {
        String deviceName;
        String address;
        public BondedDevice(String deviceName, String address) {
            this.deviceName = deviceName;
            this.address = address;
        }

        @Override
        public String toString() {
            return deviceName + "(" + address + ")";
        }
    }
}
