/*
 * Handler subclass that takes a Bt480Bluetooth but keeps no reference to it.
 */
package com.lorlanor.avl480btlibrary;

import android.os.Handler;

class DataHandler extends Handler {
    DataHandler(Bt480Bluetooth bluetooth) {
    }
}
