package com.eldelin.android.featurepack;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * First listener subscribed. In high-accuracy mode it hands over to the passive listener after the
 * first fix better than 100 metres.
 */
class RefiningLocationListener implements LocationListener {
    
    private GeolocationService service;
    private long interval;

    RefiningLocationListener(GeolocationService service, long interval) {
        this.service = service;
        this.interval = interval;
    }
    
    /**
     * Accuracy is in metres. A fix reporting no accuracy gives 0 and so passes the under-100 test.
     */
    public void onLocationChanged(Location location) {
        // We received new location data.
        this.service.postLocation(location);

        // If we're currently in fallback mode,
        if (this.service.usingFallback) {

            // If our accuracy is within an acceptable range,
            if (location.getAccuracy() < 100) {

                // Unsubscribe from updates using this listener.
                this.service.locationManager.removeUpdates(this.service.refiningListener);
                // Cleared so that onDestroy removes the passive listener instead of this one.
                this.service.listening = false;

                // Subscribe to updates using the passive listener.
                this.service.locationManager.requestLocationUpdates(
                    this.service.activeProvider,
                    this.interval,
                    this.service.minDistance,
                    this.service.passiveListener
                );
            }
        }

    }

    public void onProviderDisabled(@SuppressWarnings("unused") String provider) {
        this.service.postLocation(null);
    }

    public void onProviderEnabled(@SuppressWarnings("unused") String provider) {}

    public void onStatusChanged(@SuppressWarnings("unused") String provider, @SuppressWarnings("unused") int status, @SuppressWarnings("unused") Bundle extras) {}

}
