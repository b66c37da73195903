package com.eldelin.android.featurepack;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Listener used after an accurate fix. It forwards every fix and never changes subscriptions.
 */
class PassiveLocationListener implements LocationListener {

    private GeolocationService service;
    
    PassiveLocationListener(GeolocationService service) {
        this.service = service;
    }
    
    public void onLocationChanged(Location location) {
        // Upon receipt of new location data, post it to the server.
        this.service.postLocation(location);
    }

    public void onProviderDisabled(@SuppressWarnings("unused") String provider) {
        // postLocation ignores null, so a disabled provider posts nothing.
        this.service.postLocation(null);
    }

    public void onProviderEnabled(@SuppressWarnings("unused") String provider) {}

    public void onStatusChanged(@SuppressWarnings("unused") String provider, @SuppressWarnings("unused") int status, @SuppressWarnings("unused") Bundle extras) {}
    
}
