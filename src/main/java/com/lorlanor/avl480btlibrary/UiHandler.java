/*
 * Only passes the Bt480Bluetooth on to UpdateMessageHandler's constructor.
 */
package com.lorlanor.avl480btlibrary;

/**
 * The UI handler is UpdateMessageHandler (更新UI的Handler).
 */
class UiHandler extends UpdateMessageHandler {
    UiHandler(Bt480Bluetooth bluetooth) {
        super(bluetooth);
    }
}
