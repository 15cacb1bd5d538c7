/*
 * Each timer tick only posts message 2 to messageHandler, so the poll itself runs on that
 * handler's thread.
 */
package com.lorlanor.avl480btlibrary;

import java.util.TimerTask;

//轮询时间
class PollTimerTask extends TimerTask {
    final Bt480Bluetooth bluetooth;

    PollTimerTask(Bt480Bluetooth bluetooth) {
        this.bluetooth = bluetooth;
    }

    @Override
    public void run() {
        bluetooth.messageHandler.obtainMessage(2).sendToTarget();//发送通知
    }
}
