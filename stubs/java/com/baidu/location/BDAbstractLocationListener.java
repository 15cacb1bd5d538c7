/*
 * Stand-in for the Baidu location SDK's listener base class (the SDK is not served). LocationClient
 * calls onReceiveLocation with every result, a fix or a failure.
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);

    /**
     * Hot-spot notices have no source on the device's location providers, so the stand-in client
     * never sends one; subclasses may still override it.
     */
    public void onConnectHotSpotMessage(String s, int i) {
    }
}
