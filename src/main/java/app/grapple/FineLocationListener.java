/*
 * Forwards each fix from the provider it is registered with to GeolocationPlugin.onPositionUpdate,
 * and reports a disabled provider as a null update. Enabling a provider and status changes are
 * ignored, so they produce no callback.
 */
package app.grapple;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Receives the fine provider once CoarseLocationListener hands it over, and propagates its events
 * to the geolocation plugin.
 */
final class FineLocationListener implements LocationListener
{
    private GeolocationPlugin owner;

    FineLocationListener(GeolocationPlugin owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onLocationChanged(Location location)
    {
        // Every fix triggers an update; nothing here filters by accuracy or age.
        this.owner.onPositionUpdate(location);
    }

    /**
     * Reports the position as unavailable.
     */
    @Override
    public final void onProviderDisabled(String provider)
    {
        this.owner.onPositionUpdate(null);
    }

    @Override
    public final void onProviderEnabled(String provider)
    {
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras)
    {}
}
