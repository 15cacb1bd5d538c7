/*
 * Stand-in for the Baidu location SDK's request options (the SDK is not served). LocationClient
 * reads the fields; the settings it has no source for on the device are kept and not used.
 */
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    boolean needAddress;
    boolean needLocationDescribe;
    boolean needPoiList;
    boolean needNewVersionRgc;
    boolean cacheDisabled;
    String coorType;
    int scanSpan;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setIsNeedLocationDescribe(boolean needLocationDescribe) {
        this.needLocationDescribe = needLocationDescribe;
    }

    public void setIsNeedLocationPoiList(boolean needPoiList) {
        this.needPoiList = needPoiList;
    }

    public void setNeedNewVersionRgc(boolean needNewVersionRgc) {
        this.needNewVersionRgc = needNewVersionRgc;
    }

    /**
     * The device reports WGS84; the stand-in hands its coordinates on unchanged whatever is set.
     */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /**
     * Milliseconds between results; below 1000 the client locates once and stops.
     */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    /**
     * When true, a fix cached by the device before start() is not reported.
     */
    public void disableCache(boolean cacheDisabled) {
        this.cacheDisabled = cacheDisabled;
    }
}
