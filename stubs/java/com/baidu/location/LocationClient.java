/*
 * Stand-in for the Baidu location SDK's client (the SDK is not served). It takes its fixes from
 * Android's LocationManager (GPS provider when the option opens it, and the network provider),
 * reports each new fix at once and, every scan span, the newest fix it has (or a failure while it
 * has none). The address comes from android.location.Geocoder. Listeners are called on the main
 * thread.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private final LocationManager locationManager;
    private final Geocoder geocoder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private Location lastFix;
    private boolean started;

    private final LocationListener providerListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastFix = location;
            report(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            if (!started)
                return;
            report(newestFix());
            if (option.scanSpan < 1000)
                stop();
            else
                handler.postDelayed(this, option.scanSpan);
        }
    };

    public LocationClient(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        this.geocoder = new Geocoder(app, Locale.getDefault());
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null)
            this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void start() {
        if (started)
            return;
        started = true;
        lastFix = null;
        if (locationManager != null) {
            List<String> providers = new ArrayList<>();
            if (option.openGps)
                providers.add(LocationManager.GPS_PROVIDER);
            providers.add(LocationManager.NETWORK_PROVIDER);
            for (String provider : providers) {
                try {
                    locationManager.requestLocationUpdates(provider, Math.max(option.scanSpan, 0), 0,
                            providerListener, Looper.getMainLooper());
                } catch (SecurityException | IllegalArgumentException e) {
                    // no permission or no such provider: the other provider may still give fixes
                }
            }
        }
        handler.post(scan);
    }

    public void stop() {
        if (!started)
            return;
        started = false;
        handler.removeCallbacks(scan);
        if (locationManager != null)
            locationManager.removeUpdates(providerListener);
    }

    /**
     * The newest of the fixes received since start() and, unless the cache is disabled, the ones
     * the providers already hold.
     */
    private Location newestFix() {
        Location newest = lastFix;
        if (option.cacheDisabled || locationManager == null)
            return newest;
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            if (provider.equals(LocationManager.GPS_PROVIDER) && !option.openGps)
                continue;
            try {
                Location known = locationManager.getLastKnownLocation(provider);
                if (known != null && (newest == null || known.getTime() > newest.getTime()))
                    newest = known;
            } catch (SecurityException | IllegalArgumentException e) {
                // skip this provider
            }
        }
        return newest;
    }

    private void report(Location fix) {
        if (!started)
            return;
        BDLocation result = new BDLocation();
        if (fix == null) {
            // Every failure gets code 62 here, while Baidu's client also reports other codes, such
            // as 63 for a network failure and 167 for a server failure.
            result.locType = BDLocation.TypeCriteriaException;
            result.locTypeDescription = "location failed: no fix from the device's providers";
        } else {
            boolean gps = LocationManager.GPS_PROVIDER.equals(fix.getProvider());
            result.locType = gps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
            result.locTypeDescription = (gps ? "GPS" : "network") + " location successful";
            // The device's coordinates are passed on unchanged, whereas Baidu's client returns
            // them converted to the option's coordinate type, such as GCJ-02 or BD-09, not the
            // WGS-84 values that Android gives.
            result.latitude = fix.getLatitude();
            result.longitude = fix.getLongitude();
            if (option.needAddress)
                fillAddress(result);
        }
        for (BDAbstractLocationListener listener : new ArrayList<>(listeners))
            listener.onReceiveLocation(result);
    }

    /**
     * District is the sub-admin area (then the sub-locality is the town) or else the
     * sub-locality; the street and its number are the thoroughfare and sub-thoroughfare.
     */
    private void fillAddress(BDLocation result) {
        if (!Geocoder.isPresent())
            return;
        List<Address> found;
        try {
            found = geocoder.getFromLocation(result.latitude, result.longitude, 1);
        } catch (IOException | IllegalArgumentException e) {
            return;
        }
        if (found == null || found.isEmpty())
            return;
        Address address = found.get(0);
        if (!TextUtils.isEmpty(address.getSubAdminArea())) {
            result.district = text(address.getSubAdminArea());
            result.town = text(address.getSubLocality());
        } else {
            result.district = text(address.getSubLocality());
        }
        result.street = text(address.getThoroughfare());
        result.streetNumber = text(address.getSubThoroughfare());
        if (address.getMaxAddressLineIndex() >= 0 && !TextUtils.isEmpty(address.getAddressLine(0))) {
            result.addrStr = address.getAddressLine(0);
        } else {
            result.addrStr = text(address.getCountryName()) + text(address.getAdminArea()) + text(address.getLocality())
                    + result.district + result.town + result.street + result.streetNumber;
        }
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
