/*
 * Runs the warm-up sequence on a background thread against the shared Bt480Bluetooth. After a 500
 * ms pause, it clears Util.warmupok, sends the temperature pre-check three times, switches the
 * service value on and sets returnStatus to enumStartHeal. It then polls once a second until
 * warmupok turns true, at which point it stops transmission, switches the service value off and
 * sets enumEndHeal. Nothing runs when bt480Imp is null at the start.
 */
package com.lorlanor.avl480btlibrary;

import android.util.Log;

import java.io.IOException;

class WarmupRunnable implements Runnable {
    final Bt480Bluetooth bluetooth;

    WarmupRunnable(Bt480Bluetooth bluetooth) {
        this.bluetooth = bluetooth;
    }

    @Override
    public void run() {
        //--------------------预热开始--------------------------------------
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (bluetooth.bt480Imp != null) {
            Util.warmupok = false;
            byte[] rece = null;
            Log.i("TAG", "perform: Send="+Util.CONTROL_PRETEMP_CHECK);
            rece = bluetooth.SendAndReceive(Util.getHexBytes(Util.CONTROL_PRETEMP_CHECK));
            if (null != rece) {
                // A reply is handled only if its first byte is 0x08, byte 2 is 3 and it is at
                // least 7 bytes long; null or other replies are skipped, and each of the three
                // sends is filtered the same way.
                if (rece[0] == 0x08 && rece[2] == 0x03 && rece.length >= rece[2] + 4) {
                    bluetooth.bt480Imp.DealData(rece);
                }
            }
            Log.i("TAG", "perform: Send="+Util.CONTROL_PRETEMP_CHECK);
            rece = bluetooth.SendAndReceive(Util.getHexBytes(Util.CONTROL_PRETEMP_CHECK));
            if (null != rece) {
                if (rece[0] == 0x08 && rece[2] == 0x03 && rece.length >= rece[2] + 4) {
                    bluetooth.bt480Imp.DealData(rece);
                }
            }
            Log.i("TAG", "perform: Send="+Util.CONTROL_PRETEMP_CHECK);
            rece = bluetooth.SendAndReceive(Util.getHexBytes(Util.CONTROL_PRETEMP_CHECK));
            if (null != rece) {
                if (rece[0] == 0x08 && rece[2] == 0x03 && rece.length >= rece[2] + 4) {
                    bluetooth.bt480Imp.DealData(rece);
                }
            }
            try {
                bluetooth.SnapServiceValue(true);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Bt480Bluetooth.returnStatus = _Return.enumStartHeal;
            // Losing bt480Imp or a closed reader ends the loop without enumEndHeal, leaving
            // returnStatus at enumStartHeal; interrupts are printed and polling continues.
            while (true) {
                if (bluetooth.bt480Imp == null)
                    break;
                if (Bt480Bluetooth.isReadClose)
                    break;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (Util.warmupok) {
                    bluetooth.snapReadNoRec(Util.getHexBytes(Util.STOP_TRANSMISSION));
                    try {
                        bluetooth.SnapServiceValue(false);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Bt480Bluetooth.returnStatus = _Return.enumEndHeal;
                    break;
                }
            }
            //--------------------加热结束--------------------------------------
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
