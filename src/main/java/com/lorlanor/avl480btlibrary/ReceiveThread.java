/*
 * Ignores its argument and has no run body, so once started it ends at once.
 */
package com.lorlanor.avl480btlibrary;

/**
 * Started beside ReadThread. It does no reading, since ReadThread owns the socket's input and a
 * second reader would split its frames.
 */
class ReceiveThread extends Thread {
    ReceiveThread(Bt480Bluetooth bluetooth) {
    }
}
