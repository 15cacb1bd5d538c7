/*
 * Runs on the thread started by Bluetooth.connect and reports CONNECT_SUCCESS; if posting throws,
 * it reports CONNECT_FAILED and clears the static isSmokeConnect flag.
 */
package com.lorlanor.avl480btlibrary;

import android.util.Log;

class BluetoothConnectTask implements Runnable {
    final Bluetooth bluetooth;

    BluetoothConnectTask(Bluetooth bluetooth) {
        this.bluetooth = bluetooth;
    }

    @Override
    public void run() {
        try {
            bluetooth.sendWhat(Bluetooth.CONNECT_SUCCESS);
        } catch (Exception e) {
            bluetooth.sendWhat(Bluetooth.CONNECT_FAILED);
            Bluetooth.isSmokeConnect = false;
            Log.e("TAG", e.toString());
        }
    }
}
