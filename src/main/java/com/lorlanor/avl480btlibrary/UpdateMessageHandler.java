/*
 * Handles the same message codes as ReadMessageHandler, but each case first checks bt480Imp for
 * null. Code 2 queries through bt480Imp.SendAndReceive with the stored streams and hands any
 * non-null reply to UpdateUI with no length check.
 */
package com.lorlanor.avl480btlibrary;

import android.os.Handler;
import android.os.Message;

//更新UI的Handler
class UpdateMessageHandler extends Handler {
    final Bt480Bluetooth bluetooth;

    UpdateMessageHandler(Bt480Bluetooth bluetooth) {
        this.bluetooth = bluetooth;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1://读取校准数据
                if (bluetooth.bt480Imp != null)
                    bluetooth.bt480Imp.DealTestData(bluetooth.bt480Imp.mReceSuss);
                break;
            case 2://定时读取返回数据
                if (bluetooth.bt480Imp != null) {
                    byte[] rece = bluetooth.bt480Imp.SendAndReceive(bluetooth.inputStream, bluetooth.outputStream, bluetooth.bt480Imp.perform(Util.TIMER_QUERY_TEMPERATURE));
                    if (null != rece)
                        bluetooth.UpdateUI(rece);
                }
                break;
            default:
                break;
        }
    }
}
