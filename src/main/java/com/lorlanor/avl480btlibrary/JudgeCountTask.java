/*
 * Each timer run increments the shared judgeCount; once it exceeds 10, for instance on the
 * eleventh run from zero, errorMessage is set.
 */
package com.lorlanor.avl480btlibrary;

import java.util.TimerTask;

//监视数据超时
class JudgeCountTask extends TimerTask {
    final Bt480Bluetooth bluetooth;

    JudgeCountTask(Bt480Bluetooth bluetooth) {
        this.bluetooth = bluetooth;
    }

    @Override
    public void run() {
        bluetooth.judgeCount++;
        if (bluetooth.judgeCount > 10)
            bluetooth.bt480Imp.errorMessage = "数据读取异常";
    }
}
