/*
 * Reads a one-time location snapshot when the helper is constructed and serves the cached latitude
 * and longitude afterwards. The constructor checks that GPS is enabled. It then prefers the
 * network provider when that provider is enabled and a location permission is granted, and
 * otherwise uses GPS. It reads that provider's last-known location and removes the update request
 * straight away. The getters therefore never see later fixes, and they return 0.0 when no location
 * was found.
 */
package com.mitaren.inex.util;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;

public class LocationHelper extends Service implements LocationListener {
    private final Context context;

    /**
     * Set true as soon as GPS is reported enabled, even if no fix is found afterwards; reset to
     * false if any exception is thrown.
     */
    private boolean locationAvailable = false;
    private Location lastLocation;

    /**
     * Stay 0.0 unless a last-known location was read.
     */
    private double latitude;
    private double longitude;

    public LocationHelper(Context context) {
        this.context = context;
        startLocationUpdates();
    }

    private void startLocationUpdates() {
        // Any exception here is swallowed, including a SecurityException from the request calls.
        // The flag is then false.
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            boolean isGpsEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (isGpsEnabled) {
                this.locationAvailable = true;

                if (isNetworkEnabled && (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    // Asks for network updates at most every 120000 ms or 1000 m; the request
                    // lasts only until removeUpdates below.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 120000, 1000, this);
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (lastLocation != null) {
                        latitude = lastLocation.getLatitude();
                        longitude = lastLocation.getLongitude();
                    }
                } else if (lastLocation == null) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 120000, 1000, this);
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (lastLocation != null) {
                        latitude = lastLocation.getLatitude();
                        longitude = lastLocation.getLongitude();
                    }
                }
                // Unregisters at once, so the only reading kept is the last-known one from
                // construction, and the empty callbacks below are never relied on.
                locationManager.removeUpdates(this);
            }
        } catch (Exception e) {
            this.locationAvailable = false;
        }
    }

    public double getLatitude() {
        // Re-reads from the stored Location when one exists; otherwise returns the cached field.
        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
        }

        return latitude;
    }

    public double getLongitude() {
        if (lastLocation != null) {
            longitude = lastLocation.getLongitude();
        }

        return longitude;
    }

    public boolean isLocationAvailable() {
        return locationAvailable;
    }

    @Override
    public void onLocationChanged(Location location) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public IBinder onBind(Intent arg0) {
        // Returns null, so binding gives clients no interface.
        return null;
    }
}
