/*
 * Picks the GPS provider when it is enabled, or otherwise the network provider, and registers a
 * one-time listener with it. The first fix is turned into a GPSCoordinates of latitude and
 * longitude and passed to the caller's callback. Because no looper is passed, the listener is
 * called on the looper of the thread that made the request.
 */
package com.bw.sinsimliberty.Class;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Asks the LocationManager for one fix, from GPS when it is on and else from the network, and hands
 * it to the callback.
 */
public class SingleShotLocationProvider {

    public interface LocationCallback {
        void onNewLocationAvailable(GPSCoordinates location);
    }

    /**
     * A plain holder of latitude and longitude in degrees, with public fields that can be changed.
     */
    public static class GPSCoordinates {
        public double latitude;
        public double longitude;

        public GPSCoordinates(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * Returns at once; the result arrives later through the callback.
     */
    public static void requestSingleUpdate(Context context, final LocationCallback callback) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            locationManager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onNewLocationAvailable(new GPSCoordinates(location.getLatitude(), location.getLongitude()));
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
            }, null);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
