package app.grapple;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Propagates location events to the geolocation plugin and hands the fine
 * provider over to the fine listener once it is accurate enough.
 */
final class CoarseLocationListener implements LocationListener 
{
    /**
     * The bridge geolocation plugin.
     */
    private GeolocationPlugin owner;

    CoarseLocationListener(GeolocationPlugin owner)
    {
        this.owner = owner;
    }
    
    /**
     * Propagates received updates to the position handler.
     * @param location the received location.
     */
    @Override
    public final void onLocationChanged(Location location)
    {
        // The fix is delivered first. If that served the last request, close has already cleared
        // fineActive and no handoff follows.
        this.owner.onPositionUpdate(location);
        // Once high accuracy is active and the fix is accurate enough, switch
        // the fine provider over to the fine listener.
        if (this.owner.fineActive && location.getAccuracy() < 100)
        {
            // The fix is accurate to under 100 metres, so the coarse registration, including the
            // fine provider on this listener, is dropped.
            this.owner.locationManager.removeUpdates(this.owner.coarseListener);
            this.owner.coarseActive = false;
            // The fine provider moves to the fine listener with the shared interval and the same
            // distance filter.
            this.owner.locationManager.requestLocationUpdates(this.owner.fineProvider, 
                    this.owner.updateIntervalMs, GeolocationPlugin.DISTANCE_FILTER_M, this.owner.fineListener);
        }
    }
    
    /**
     * Propagates removal of provider to the position handler.
     */
    @Override
    public final void onProviderDisabled(String provider)
    {
        // Report the position as unavailable.
        this.owner.onPositionUpdate(null);
    }
    
    /**
     * Does nothing.
     */
    @Override
    public final void onProviderEnabled(String provider)
    {
    }
    
    /**
     * Ignores provider status updates.
     */
    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras)
    {}
}
