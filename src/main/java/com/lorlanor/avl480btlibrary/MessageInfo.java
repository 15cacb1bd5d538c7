/*
 * Holds a title and a message text; both fields stay public and writable after construction.
 */
package com.lorlanor.avl480btlibrary;

/**
 * A message that Bt480Bluetooth adds to its list when it stops a measurement.
 */
public class MessageInfo {
    public String title;
    public String message;

    public MessageInfo(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
