/*
 * Does device work on the handler's thread, chosen by message code: 1 hands mReceSuss to
 * DealTestData, 2 sends a temperature query and processes the reply, and 3 runs snapReadAndRec,
 * printing any IOException.
 */
package com.lorlanor.avl480btlibrary;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;

class ReadMessageHandler extends Handler {
    final Bt480Bluetooth bluetooth;

    ReadMessageHandler(Bt480Bluetooth bluetooth) {
        this.bluetooth = bluetooth;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1://读取校准数据
                bluetooth.bt480Imp.DealTestData(bluetooth.bt480Imp.mReceSuss);
                break;
            case 2://定时读取返回数据
                byte[] rece = bluetooth.SendAndReceive(bluetooth.bt480Imp.perform(Util.TIMER_QUERY_TEMPERATURE));
                if (rece != null) {
                    // Only a reply exactly rece[2] + 4 bytes long is processed; with rece[2] = 3,
                    // just a 7-byte reply passes.
                    if (rece.length == rece[2] + 4) {
                        bluetooth.bt480Imp.DealData(rece);
                    }
                }
                break;
            case 3:
                try {
                    bluetooth.snapReadAndRec();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }
}
