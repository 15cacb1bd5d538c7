/*
 * Runs the white-level check on a background thread. It sets enumStartWhiteCheck, halts
 * transmission, requests device status and sends the pre-white check, then switches the service
 * value on for about three seconds. After stopping transmission again, it sends the filter and
 * white-level settings, calls afterWhiteCheck and sets enumEndWhiteCheck. The start status is set
 * even when bt480Imp is null; in that case nothing else runs and the end status is never set.
 */
package com.lorlanor.avl480btlibrary;

import android.util.Log;

import java.io.IOException;

class WhiteCheckRunnable implements Runnable {
    final Bt480Bluetooth bluetooth;

    WhiteCheckRunnable(Bt480Bluetooth bluetooth) {
        this.bluetooth = bluetooth;
    }

    @Override
    public void run() {
        Bt480Bluetooth.returnStatus = _Return.enumStartWhiteCheck;
        byte[] rece = null;
        if (bluetooth.bt480Imp != null) {
            bluetooth.bt480Imp.con = 1;

            //---------------------------发送白档检测-------------------------------------------------------
            Log.i("TAG", "perform: Send=" + Util.STOP_TRANSMISSION);
            bluetooth.snapReadNoRec(Util.getHexBytes(Util.STOP_TRANSMISSION));
            Log.i("TAG", "perform: Send=" + Util.REQUEST_STATUS);
            rece = bluetooth.SendAndReceive(Util.getHexBytes(Util.REQUEST_STATUS));
            if (null != rece) {
                // The status reply must start with 03 00, carry 0x1A (26) in byte 2 and be at
                // least 30 bytes long.
                if (rece[0] == 0x03 && rece[1] == 0x00 && rece[2] == 0x1A && rece.length >= rece[2] + 4) {
                    bluetooth.bt480Imp.DealData(rece);
                }
            }
            Log.i("TAG", "perform: Send=" + Util.CONTROL_PREWHITE_CHECK);
            rece = bluetooth.SendAndReceive(Util.getHexBytes(Util.CONTROL_PREWHITE_CHECK));
            if (null != rece) {
                if (rece[0] == 0x08 && rece[2] == 0x03 && rece.length >= rece[2] + 4) {
                    bluetooth.bt480Imp.DealData(rece);
                }
            }
            //---------------------------发送白档检测结束-------------------------------------------------------
            try {
                bluetooth.SnapServiceValue(true);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            //等待3秒，期间每秒检查一次是否断开
            for (int i = 3; bluetooth.bt480Imp != null; ) {
                //如果实现与下位机断开应该立刻跳出循环
                if (Bt480Bluetooth.isReadClose)
                    break;

                if (i-- <= 0)
                    break;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            //--------------------白档检测结束停止读取数据----------------------------------------
            try {
                bluetooth.snapReadNoRec(Util.getHexBytes(Util.STOP_TRANSMISSION));
                bluetooth.SnapServiceValue(false);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            rece = bluetooth.SendAndReceive(bluetooth.bt480Imp.perform(Util.SET_FILTER));
            if (rece != null) {
                // The filter reply must have first byte 0x24, byte 2 equal to 3, and at least 7
                // bytes.
                if (rece[0] == 0x24 && rece[2] == 0x03 && rece.length >=  rece[2] + 4) {
                    bluetooth.bt480Imp.DealData(rece);
                }
            }
            try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                e.printStackTrace();
            }
            rece = bluetooth.SendAndReceive(bluetooth.bt480Imp.perform(Util.SET_WHITELEVEL));
            if (rece != null) {
                // The white-level reply must have first byte 0x22, byte 2 equal to 6, and at least
                // 10 bytes.
                if (rece[0] == 0x22 && rece[2] == 0x06 && rece.length >= rece[2] + 4) {
                    bluetooth.bt480Imp.DealData(rece);
                }
            }

            // afterWhiteCheck runs whether or not the two setting replies were accepted.
            bluetooth.afterWhiteCheck();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Bt480Bluetooth.returnStatus = _Return.enumEndWhiteCheck;
        }
    }
}
