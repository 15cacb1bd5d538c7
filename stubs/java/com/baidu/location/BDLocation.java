/*
 * Stand-in for the Baidu location SDK's result (the SDK is not served). LocationClient fills it
 * from an android.location.Location and, when an address is asked for, from the Geocoder's
 * android.location.Address. Address parts the device does not know are empty strings.
 */
package com.baidu.location;

/**
 * The three type codes are package-private in this stub, while Baidu's BDLocation makes them
 * public for apps to compare getLocType() against.
 */
public class BDLocation {
    /** Fix from the GPS provider. */
    static final int TypeGpsLocation = 61;
    /** No fix to report. */
    static final int TypeCriteriaException = 62;
    /** Fix from the network provider (or any other provider). */
    static final int TypeNetWorkLocation = 161;

    int locType = TypeCriteriaException;
    String locTypeDescription;
    double latitude;
    double longitude;
    String addrStr = "";
    String district = "";
    String town = "";
    String street = "";
    String streetNumber = "";

    public int getLocType() {
        return locType;
    }

    /**
     * Contains "successful" for a fix and "failed" otherwise.
     */
    public String getLocTypeDescription() {
        return locTypeDescription;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getDistrict() {
        return district;
    }

    public String getTown() {
        return town;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNumber() {
        return streetNumber;
    }
}
