/*
 * Pairs a BluetoothDevice with a Handler and reports connection results as Handler messages whose
 * what field is one of the integer codes below. connect starts a background thread running
 * BluetoothConnectTask, which calls sendWhat, so results arrive on the handler's thread. The
 * sockets and the connect flags are static and shared by every instance.
 */
package com.lorlanor.avl480btlibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

public class Bluetooth {
    static public String MY_UUID="00001101-0000-1000-8000-00805F9B34FB";
    public  BluetoothDevice device;
    public  static BluetoothSocket socketGas;
    public  static BluetoothSocket socketSmoke;
    public  static  BluetoothSocket socketNox;
    public  static  BluetoothSocket socketAux;
    public  static  BluetoothSocket socketPrint;
    public   Handler handler;
    public  String Message;
    public static final int CONNECT_FAILED=1;
    public static final int WRITE_FAILED = 2;
    public static final int READ_FAILED=3;
    public static final int CONNECT_SUCCESS=4;
    public static final int DATA=5;
    public static boolean isNoxConnect = false;
    public static  boolean isAuxConnect = false;
    public static  boolean isPrintConnect = false;
    public static  boolean isSmokeConnect = false;
    public static  boolean isGasConnect = false;

    public Bluetooth(BluetoothDevice device,Handler handler){
        this.device = device;
        this.handler = handler;

    }

    /**
     * Posts a message that carries only the code s; handler must be non-null.
     */
    final void sendWhat(int s){
        Message msg = handler.obtainMessage();
        msg.what = s;
        handler.sendMessage(msg);
    }

    //连接设备
    public void connect(String uuid){
           new Thread(new BluetoothConnectTask(this)).start();

    }


}
