/*
 * Runs the blocking measurement read of a Bt480Bluetooth on its own thread. An IOException prints
 * its stack trace and ends the thread.
 */
package com.lorlanor.avl480btlibrary;

import java.io.IOException;

/**
 * Measurement: snapReadAndRec sends A58E002B and reads the 0x67 frames until isReadClose.
 */
class ReadThread extends Thread {
    final Bt480Bluetooth bluetooth;

    ReadThread(Bt480Bluetooth bluetooth) {
        this.bluetooth = bluetooth;
    }

    @Override
    public void run() {
        try {
            bluetooth.snapReadAndRec();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
