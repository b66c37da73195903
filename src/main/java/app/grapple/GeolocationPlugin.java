package app.grapple;

import android.app.Activity;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import app.resources.ResourceLookup;

import com.eldelin.android.featurepack.GeolocationService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Responsible for processing and calling back locating and positioning
 * requests made from Javascript.
 */
public final class GeolocationPlugin implements PluginLifecycle, JsInterfaceHost
{
    /**
     * The name of the key representing a success callback function.
     */
    private static final String KEY_SUCCESS = "successCallback";

    /**
     * The name of the key representing an error callback function.
     */
    private static final String KEY_ERROR = "errorCallback";

    /**
     * The name of the key representing the high-accuracy flag.
     */
    private static final String KEY_HIGH_ACCURACY = "highAccuracy";

    /**
     * The name of the key representing the timeout property.
     */
    private static final String KEY_TIMEOUT = "timeout";

    /**
     * The name of the key representing the max-age property.
     */
    private static final String KEY_MAX_AGE = "maximumAge";

    /**
     * The name of the key representing the interval property.
     */
    private static final String KEY_INTERVAL = "interval";

    /**
     * The name of the key representing the server URL for POSTing updates, in
     * background mode.
     */
    private static final String KEY_SERVER_URL = "serverUrl";

    /**
     * The name of the key representing the minimum distance filter for updates,
     * used in background geolocation mode.
     */
    private static final String KEY_DISTANCE_FILTER = "distanceFilter";

    /**
     * The name of the key representing the string name of the field used to hold the
     * longitude value in a POST.
     */
    private static final String KEY_LON_FIELD = "lonFieldName";

    /**
     * The name of the key representing the string name of the field used to hold the
     * latitude value in a POST.
     */
    private static final String KEY_LAT_FIELD = "latFieldName";

    /**
     * The name of the key representing the string name of the field used to hold the
     * altitude value in a POST.
     */
    private static final String KEY_ALT_FIELD = "altFieldName";

    /**
     * The name of the key representing the string name of the field used to hold the
     * accuracy value in a POST.
     */
    private static final String KEY_ACC_FIELD = "accFieldName";

    /**
     * The name of the key representing the string name of the field used to hold the
     * heading value in a POST.
     */
    private static final String KEY_HEADING_FIELD = "headingFieldName";

    /**
     * The name of the key representing the string name of the field used to hold the
     * speed value in a POST.
     */
    private static final String KEY_SPEED_FIELD = "speedFieldName";

    /**
     * The name of the key representing the string name of the field used to hold the epoch
     * time value in a POST.
     */
    private static final String KEY_TIME_FIELD = "timeFieldName";

    /**
     * The name of the key representing the custom field values sent to the server.
     */
    private static final String KEY_CUSTOM_FIELDS = "customFields";

    /**
     * The global name of the geolocation interface.
     */
    private static final String GEO_INTERFACE = "cjs_geolocation";

    /**
     * The distance update threshold.
     */
    static final float DISTANCE_FILTER_M = 5.0f;

    /**
     * The position data sent to success callbacks.
     */
    PositionData positionData;

    /**
     * The object owning this one.
     */
    private MenuManager host;

    /**
     * The error data object, saved here to be repopulated and sent to JS upon
     * some callback event.
     */
    private ErrorData errorData;

    /**
     * The set of active getCurrentLocation requests.
     */
    Vector oneShotRequests;

    /**
     * The set of active watchPosition requests.
     */
    HashMap watchRequests;

    /**
     * The location manager, responsible for interpreting high/low accuracy
     * criteria and transforming into the appropriate provider.
     */
    final LocationManager locationManager;

    /**
     * The last location reported, for use to determine whether the position
     * changed.
     */
    Location lastLocation;

    /**
     * A flag to indicate whether the high accuracy provider is submitting
     * updates.
     */
    boolean fineActive;

    /**
     * A flag to indicate whether the low accuracy provider is submitting
     * updates.
     */
    boolean coarseActive;

    /**
     * The interval in milliseconds between successive updates for a
     * geolocation request.
     */
    long updateIntervalMs;

    /**
     * The best available accuracy provider.
     */
    String fineProvider;

    /**
     * The watch ID for the active background watch.
     */
    private int backgroundWatchId;

    /**
     * The intent for the background GeolocationService, set while a background
     * watch is active.
     */
    private Intent backgroundIntent;

    /**
     * The application activity.
     */
    private Activity activity;

    /**
     * The location listener for fine-accuracy events from the location
     * manager, responsible for forwarding events to the host object.
     */
    LocationListener fineListener;

    /**
     * The location listener for coarse-accuracy events from the location
     * manager, responsible for forwarding events to the host object.
     */
    LocationListener coarseListener;
    
    /**
     * Resolves the application's resources by name.
     */
    private ResourceLookup resourceLookup;

    /**
     * Returns the InputStream for the named asset.
     * @param filename the name of the asset to fetch.
     * @return the contents of the named asset, or null if none exists.
     */
    private InputStream openAsset(String filename)
    {
        // On failure the exception is printed and null is returned, so callers must handle null.
        InputStream result = null;
        try
        {
            result = activity.getAssets().open(filename);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        return result;
    }

    /**
     * @param activity the application activity.
     * @param host the owning menu manager.
     * @param locationManager the system location manager.
     */
    public GeolocationPlugin(Activity activity, MenuManager host, LocationManager locationManager)
    {
        // Initialize ResourceLookup utility.
        resourceLookup = new ResourceLookup(activity);
        this.locationManager = locationManager;
        this.host = host;
        this.activity = activity;
        this.oneShotRequests = new Vector();
        this.watchRequests = new HashMap();
        // Both payload objects are made once and overwritten before each callback. A callback
        // sends whatever they hold when queueCallback serializes them.
        this.positionData = new PositionData(this);
        this.errorData = new ErrorData(this);
        this.fineActive = false;
        this.coarseActive = false;
        this.updateIntervalMs = 0;
        this.backgroundWatchId = 0;
        // Both listeners keep a reference back to this plugin to forward their events.
        this.fineListener = new FineLocationListener(this);
        this.coarseListener = new CoarseLocationListener(this);
    }

    /**
     * Removes update requests from the location manager.
     */
    private void stopUpdates()
    {
        // Until the handoff, the fine provider also reports to the coarse listener. So when coarse
        // is still active, removing the coarse listener stops both providers. After the handoff,
        // coarse is inactive and only the fine listener needs removing.
        if (this.fineActive)
        {
            if (! this.coarseActive)
            {
                // Only remove here if the coarse listener is not active;
                // removing the coarse listener below stops the rest.
                this.locationManager.removeUpdates(this.fineListener);
            }
            this.fineActive = false;
        }

        if (this.coarseActive)
        {
            // Always stop updates if coarse mode is running.
            this.locationManager.removeUpdates(this.coarseListener);
            this.coarseActive = false;
        }
    }

    /**
     * Updates the last position with the given location.
     * @param location the location data to propagate, or null if the provider
     * is unavailable.
     */
    void onPositionUpdate(Location location)
    {
        // Report requests that timed out
        this.checkTimeouts();

        // Check parameter, null one indicates provider unavailable.
        if (location != null)
        {
            // The previous fix is kept so it can be compared with the new one below.
            Location oldLocation = this.lastLocation;
            // Update this persistent private member with the provided one.
            this.lastLocation = location;
            // Update the internal structure with the latest data.
            this.positionData.latitude = this.lastLocation.getLatitude();
            this.positionData.longitude = this.lastLocation.getLongitude();
            this.positionData.altitude = this.lastLocation.getAltitude();
            this.positionData.accuracy = this.lastLocation.getAccuracy();
            this.positionData.speed = this.lastLocation.getSpeed();
            // Location time is in milliseconds since the epoch.
            this.positionData.timestamp = this.lastLocation.getTime();

            // Reset manual timeout
            this.resetTimeouts();

            // Recurring watches are only notified when the position changed.
            boolean newUpdates = oldLocation == null || ! oldLocation.equals(this.lastLocation);

            // Send positions to watches, clearing one-shot requests.
            this.handleSuccess(this.lastLocation, newUpdates);
        }
        else
        {
            // null position: report the position as unavailable.
            this.handleError(2,
                    "Position could not be determined.");
        }

        // Release provider if possible
        if (this.oneShotRequests.size() == 0 && this.watchRequests.size() == 0)
        {
            // No request remains, so the providers are released. A new request starts them again.
            this.close();
        }
    }

    /**
     * Starts location updates on the best available providers given the
     * specified accuracy preference.
     * @param highAccuracy if <code>true</code>, also use the fine provider.
     * @param updateIntervalMs the update interval in milliseconds.
     */
    private void startUpdates(boolean highAccuracy, long updateIntervalMs)
    {
        // Make this call non-reentrant.
        if (! this.coarseActive)
        {
            // Always use a low-power coarse provider.
            Criteria criteria = new Criteria();
            // getBestProvider with enabledOnly false may return a provider that is currently
            // disabled.
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            String providerName = this.locationManager.getBestProvider(criteria, false);
            // The interval is only taken when the coarse provider starts. Later requests do not
            // change it while updates run.
            this.updateIntervalMs = updateIntervalMs;
            // Update using coarse listener.
            this.locationManager.requestLocationUpdates(
                    providerName, this.updateIntervalMs, DISTANCE_FILTER_M, this.coarseListener);
            this.coarseActive = true;
        }

        // Add the fine provider if high accuracy is wanted
        if (highAccuracy)
        {
            // The fine provider is registered on the coarse listener. CoarseLocationListener moves
            // it to the fine listener once a fix is accurate enough.
            if (! this.fineActive)
            {
                // Create high accuracy criteria for request.
                Criteria fineCriteria = new Criteria();
                fineCriteria.setAccuracy(Criteria.ACCURACY_FINE);
                // Create a provider and request updates.
                this.fineProvider = this.locationManager.getBestProvider(fineCriteria, false);
                // The coarse listener hands the fine provider over to the fine
                // listener once it delivers an accurate fix.
                this.locationManager.requestLocationUpdates(
                        this.fineProvider, this.updateIntervalMs, DISTANCE_FILTER_M, this.coarseListener);
                this.fineActive = true;
            }
        }
    }

    /**
     * Same as startUpdates, but with the interval of the request. Only the request that starts the
     * coarse provider sets the shared interval, and the fine provider reuses it.
     */
    private void startUpdatesWithInterval(boolean highAccuracy, long maxAge, long newInterval)
    {
        // Make this call non-reentrant.
        if (! this.coarseActive)
        {
            // Always use a low-power coarse provider.
            Criteria criteria = new Criteria();
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            String providerName = this.locationManager.getBestProvider(criteria, false);
            // This request's interval is kept in the shared field and later reused by the handoff
            // in CoarseLocationListener.
            this.updateIntervalMs = newInterval;
            // Update using coarse listener.
            this.locationManager.requestLocationUpdates(
                    providerName, this.updateIntervalMs, DISTANCE_FILTER_M, this.coarseListener);
            this.coarseActive = true;
        }

        // Add the fine provider if high accuracy is wanted
        if (highAccuracy)
        {
            if (! this.fineActive)
            {
                // Create high accuracy criteria for request.
                Criteria fineCriteria = new Criteria();
                fineCriteria.setAccuracy(Criteria.ACCURACY_FINE);
                // Create a provider and request updates.
                this.fineProvider = this.locationManager.getBestProvider(fineCriteria, false);
                // The coarse listener hands the fine provider over to the fine
                // listener once it delivers an accurate fix.
                this.locationManager.requestLocationUpdates(
                        this.fineProvider, this.updateIntervalMs, DISTANCE_FILTER_M, this.coarseListener);
                // This flag guards against a second fine registration. It is cleared again by
                // close or stopUpdates.
                this.fineActive = true;
            }
        }
    }

    /**
     * Updates the position data with the last location.
     */
    private void copyPositionData()
    {
        // Update the internal structure with the latest data.
        this.positionData.latitude = this.lastLocation.getLatitude();
        // This mirrors the copy in onPositionUpdate and needs lastLocation to be non-null.
        this.positionData.longitude = this.lastLocation.getLongitude();
        this.positionData.altitude = this.lastLocation.getAltitude();
        this.positionData.accuracy = this.lastLocation.getAccuracy();
        this.positionData.speed = this.lastLocation.getSpeed();
        this.positionData.timestamp = this.lastLocation.getTime();
    }

    /**
     * If a background location request is active, its service is stopped and
     * the request is forgotten.
     */
    public final void cancelBackgroundWatchLocation()
    {
        // Only the service and intent are dropped. The foreground watch under backgroundWatchId
        // stays registered until clearWatch.
        if (this.backgroundIntent != null)
        {
            this.activity.stopService(this.backgroundIntent);
            this.backgroundIntent = null;
        }
    }

    /**
     * Sends timeout errors for requests past their timeout and drops the
     * timed-out getCurrentLocation requests.
     */
    protected final void checkTimeouts()
    {
        // Check all the current getCurrentLocation requests
        Vector removed = new Vector();
        // Timed-out requests are collected first, because removing from the Vector while
        // enumerating it can skip elements.
        Enumeration watches = this.oneShotRequests.elements();
        while (watches.hasMoreElements())
        {
            PositionWatch watch = (PositionWatch) watches.nextElement();
            // Only affect elements in overtime state
            if (watch != null && watch.isPastTimeout())
            {
                // Reset manual timeout.
                watch.resetTimeout();
                // Get error callback for fail
                String errorCallback = watch.getCallback(PositionWatch.TYPE_ERROR);
                // If valid callback...
                if (errorCallback != null)
                {
                    // ...queue timeout error for just this watch.
                    this.errorData.code = 3;
                    this.errorData.message = "Timeout occurred";
                    this.queueCallback(errorCallback, this.errorData);
                }
                // A timed-out one-shot request is dropped even when it has no error callback.
                removed.addElement(watch);
            }
        }

        // Transfer queued removals to master list
        Enumeration removedWatches = removed.elements();
        while (removedWatches.hasMoreElements())
        {
            PositionWatch watch = (PositionWatch) removedWatches.nextElement();
            this.oneShotRequests.removeElement(watch);
        }

        // Check all the current watchPosition requests
        for (PositionWatch watch : (Collection<PositionWatch>) this.watchRequests.values())
        {
            // Only affect elements in overtime state
            if (watch != null && watch.isPastTimeout())
            {
                // Reset manual timeout.
                watch.resetTimeout();
                // Get error callback for fail
                String errorCallback = watch.getCallback(PositionWatch.TYPE_ERROR);
                // If valid callback...
                if (errorCallback != null)
                {
                    // ...queue timeout error for just this watch.
                    this.errorData.code = 3;
                    // Watches are not removed on timeout. The reset above starts a new timeout
                    // window, so a watch can time out again. Code 3 is the Geolocation API's
                    // TIMEOUT.
                    this.errorData.message = "Timeout occurred";
                    this.queueCallback(errorCallback, this.errorData);
                }
            }
        }
    }

    /**
     * Clears the geolocation request with the specified ID.  If it is the
     * current background watch, the background watch ID is cleared too.
     * @param watchId the ID of the previously-registered watch.
     */
    public final void clearWatch(int watchId)
    {
        // An unknown ID leaves the map unchanged.
        this.watchRequests.remove(new Integer(watchId));
        
        // If background watch is being cancelled, forget its ID.
        if (watchId == this.backgroundWatchId)
        {
            // Zero stands for "no background watch".
            this.backgroundWatchId = 0;
        }
        
        // Release provider if possible
        if (this.oneShotRequests.size() == 0 && this.watchRequests.size() == 0)
        {
            // Once the last request is gone, the providers are released.
            this.close();
        }
    }

    /**
     * Clears all requests and stops location updates.
     */
    @Override
    public final void close()
    {
        // Remove oneshots
        if (this.oneShotRequests != null)
            this.oneShotRequests.removeAllElements();
        // Remove watches
        if (this.watchRequests != null)
            this.watchRequests.clear();
        // Same provider teardown as stopUpdates: while the fine provider still reports to the
        // coarse listener, removing that listener stops both.
        if (this.fineActive)
        {
            if (! this.coarseActive)
            {
                // Only remove here if the coarse listener is not active;
                // removing the coarse listener below stops the rest.
                this.locationManager.removeUpdates(this.fineListener);
            }
            this.fineActive = false;
        }
        if (this.coarseActive)
        {
            // Always stop updates if coarse mode is running.
            this.locationManager.removeUpdates(this.coarseListener);
            this.coarseActive = false;
        }
    }

    /**
     * Location updates do not depend on configuration, so nothing changes.
     */
    @Override
    public final void configChange()
    {
        // Nothing to do on configuration changes
    }

    /**
     * Triggered by page context for one-shot locate requests.
     * @param successCallback the global name of the Javascript function to propagate
     * location updates to.
     * @param errorCallback the global name of the Javascript function to propagate
     * location errors to.
     * @param highAccuracy determines whether the fine provider is used as well.
     * @param timeout the timeout in ms for this call.  A negative value means no timeout.
     */
    public final void getCurrentPosition(String successCallback, String errorCallback,
            boolean highAccuracy, long timeout, long maximumAge, long interval)
    {
        // Save callbacks until update occurs.
        PositionWatch p = new PositionWatch(this, successCallback, errorCallback, timeout);
        // Add to collection to be handled at later time.
        this.oneShotRequests.addElement(p);
        // Start hardware polling if necessary
        this.startUpdatesWithInterval(highAccuracy, maximumAge, interval);
    }

    /**
     * Returns the interface name by which to locate the global interface object
     * latching on to this class, as seen from Javascript.
     * @return the interface name by which to find the bridge object.
     */
    @Override
    public final String getJSInterfaceName()
    {
        return GeolocationPlugin.GEO_INTERFACE;
    }

    /**
     * Sends an error to all listeners.
     * @param code the numeric error code.
     * @param message the message describing this error to the user.
     */
    protected final void handleError(int code, String message)
    {
        // Populate common data for all error-watch callbacks.
        this.errorData.code = code;
        // Code 2 is the Geolocation API's POSITION_UNAVAILABLE.
        this.errorData.message = message;
        // Error is sent to all watches.
        this.handleUpdates(PositionWatch.TYPE_ERROR, this.errorData, true);
    }

    /**
     * Sends the successful position data to listening callbacks.
     * @param location the new location.
     * @param checkDistance whether recurring watches are notified too.
     */
    protected final void handleSuccess(Location location, boolean checkDistance)
    {
        // Update all one-shot and recurring watches with new position data
        this.handleUpdates(PositionWatch.TYPE_SUCCESS, this.positionData, checkDistance);
    }

    /**
     * Updates all listening callbacks of the given type.
     * @param type the type of callback to use to filter out other callback types for PositionWatch
     * callback retrieval.
     * @param data the data passed to the callbacks.
     * @param checkDistance whether recurring watches are notified too.
     */
    protected final void handleUpdates(int type, Object data, boolean checkDistance)
    {
        // Try to post all registered one-shots
        Enumeration watches = this.oneShotRequests.elements();
        while (watches.hasMoreElements())
        {
            PositionWatch watch = (PositionWatch) watches.nextElement();
            if (watch != null)
            {
                String callback = watch.getCallback(type);
                if (callback != null)
                {
                    // One-shot requests are always served, on errors as well as on successes, and
                    // then cleared below.
                    this.queueCallback(callback, data);
                }
            }
        }
        // Clear out these one-shot requests.
        this.oneShotRequests.removeAllElements();
        
        // Send to subscriptions with updated position data
        if (checkDistance)
        {
            // Recurring watches are only sent data when checkDistance is true: a changed position,
            // or any error.
            for (PositionWatch watch : (Collection<PositionWatch>) this.watchRequests.values())
            {
                if (watch != null)
                {
                    String callback = watch.getCallback(type);
                    if (callback != null)
                    {
                        this.queueCallback(callback, data);
                    }
                }
            }
        }
    }

    /**
     * If there is an active background geolocation, it is handed to the background
     * service and the foreground watch is stopped.
     */
    @Override
    public final void pause()
    {
        // Only applicable if there is a background watch underway
        if (this.backgroundIntent != null)
        {
            // Wake up background service
            this.activity.startService(this.backgroundIntent);
            // Save background watch ID...
            int saveId = this.backgroundWatchId;
            // ...clear the foreground watch...
            this.clearWatch(this.backgroundWatchId);
            // ...and restore the background watch ID.
            this.backgroundWatchId = saveId;
        }
    }

    /**
     * Runs the named Javascript callback with the given data.
     * @param callbackName the callback to receive the data
     * @param data the data to pass as arg0 to the callback
     */
    protected final void queueCallback(String callbackName, Object data)
    {
        // Don't attempt to transmit with a null callbackName.
        if (callbackName != null)
        {
            // The data is turned into a string here, at call time, so later changes to the shared
            // payload do not affect this call.
            WebShell.runScript(callbackName, data.toString());
        }
    }

    /**
     * Resets manual timeouts for all location requests
     */
    protected final void resetTimeouts()
    {
        // Reset all the current getCurrentLocation requests
        Enumeration watches = this.oneShotRequests.elements();
        // Only requests with a non-negative timeout restart their window; see
        // PositionWatch.resetTimeout.
        while (watches.hasMoreElements())
        {
            PositionWatch watch = (PositionWatch) watches.nextElement();
            if (watch != null)
            {
                // Reset manual timeout.
                watch.resetTimeout();
            }
        }
        
        // Reset all the current watchPosition requests
        for (PositionWatch watch : (Collection<PositionWatch>) this.watchRequests.values())
        {
            if (watch != null)
            {
                // Reset manual timeout.
                watch.resetTimeout();
            }
        }
    }
    
    /**
     * If there is an active background geolocation, its service is stopped and
     * the watch is restarted in the foreground with its saved options.
     */
    @Override
    public final void resume()
    {
        // Only applicable if there is a background watch underway
        if (this.backgroundIntent != null)
        {
            // Stop the background service.
            this.activity.stopService(this.backgroundIntent);
            // Get inner extras for restart of original watch ID.
            Bundle extras = this.backgroundIntent.getExtras();
            if (extras != null)
            {
                // The watch restarts under its saved ID with the options packed at start.
                // Bundle.getLong gives 0 for a missing key.
                this.watchPosition(this.backgroundWatchId,
                        extras.getString(GeolocationPlugin.KEY_SUCCESS),
                        extras.getString(GeolocationPlugin.KEY_ERROR),
                        extras.getBoolean(GeolocationPlugin.KEY_HIGH_ACCURACY),
                        extras.getLong(GeolocationPlugin.KEY_TIMEOUT),
                        extras.getLong(GeolocationPlugin.KEY_MAX_AGE),
                        extras.getLong(GeolocationPlugin.KEY_INTERVAL));
            }
        }
    }
    
    /**
     * Starts a background watch.  While the application is in the foreground a
     * normal watch is used; when paused, a geolocation service takes over and
     * transmits updates to the caller-supplied server endpoint.
     * @param successCallback the global name of the Javascript function to propagate
     * location updates to.
     * @param errorCallback the global name of the Javascript function to propagate
     * location errors to.
     * @param highAccuracy determines whether the fine provider is used as well.
     * @param timeout the timeout in ms for this call.
     * @param options the various geolocation settings supplied by the caller, saved here to pass off
     * to the background service.
     * @return the watch ID, or 0 if a background watch is already active.
     */
    public final int startBackgroundWatchPosition(String successCallback, String errorCallback,
            boolean highAccuracy, long timeout, long maximumAge, long interval, String options[])
    {
        // The result stays 0 when a background watch already exists. In that case the error
        // callback gets code 0.
        int result = 0;
        // If a background geolocation watch is already defined...
        if (this.backgroundIntent != null)
        {
            this.errorData.code = 0;
            this.errorData.message = "Only one active background watch allowed";
            this.queueCallback(errorCallback, this.errorData);
        }
        // ...otherwise, go with it.
        else
        {
            // options needs ten entries. Indices 0 to 3 are always stored, and 4 to 9 only when
            // non-empty.
            this.backgroundIntent = new Intent(this.activity, GeolocationService.class);
            // Pack extras
            Bundle background = new Bundle();
            background.putString(GeolocationPlugin.KEY_SUCCESS, successCallback);
            background.putString(GeolocationPlugin.KEY_ERROR, errorCallback);
            background.putBoolean(GeolocationPlugin.KEY_HIGH_ACCURACY, highAccuracy);
            background.putLong(GeolocationPlugin.KEY_TIMEOUT, timeout);
            background.putLong(GeolocationPlugin.KEY_MAX_AGE, maximumAge);
            background.putLong(GeolocationPlugin.KEY_INTERVAL, interval);
            // ...and options
            background.putString(GeolocationPlugin.KEY_SERVER_URL, options[0]);
            // A null or non-numeric distance filter makes parseFloat throw.
            background.putFloat(GeolocationPlugin.KEY_DISTANCE_FILTER, 
                    Float.parseFloat(options[1]));
            background.putString(GeolocationPlugin.KEY_LON_FIELD, options[2]);
            background.putString(GeolocationPlugin.KEY_LAT_FIELD, options[3]);
            // Optional fields, only sent if present.
            if (options[4] != null && options[4].length() > 0)
            {
                background.putString(GeolocationPlugin.KEY_ALT_FIELD, options[4]);
            }
            if (options[5] != null && options[5].length() > 0)
            {
                background.putString(GeolocationPlugin.KEY_ACC_FIELD, options[5]);
            }
            if (options[6] != null && options[6].length() > 0)
            {
                background.putString(GeolocationPlugin.KEY_HEADING_FIELD, options[6]);
            }
            if (options[7] != null && options[7].length() > 0)
            {
                background.putString(GeolocationPlugin.KEY_SPEED_FIELD, options[7]);
            }
            if (options[8] != null && options[8].length() > 0)
            {
                background.putString(GeolocationPlugin.KEY_TIME_FIELD, options[8]);
            }
            if (options[9] != null && options[9].length() > 0)
            {
                background.putString(GeolocationPlugin.KEY_CUSTOM_FIELDS, options[9]);
            }
            this.backgroundIntent.putExtras(background);
            // Remember the watch ID so that this watch can be tracked across pause and resume.
            this.backgroundWatchId =
                this.watchPosition(0, successCallback, errorCallback, highAccuracy, timeout,
                		maximumAge, interval);
            // While in the foreground this is an ordinary watch. pause hands it to the service and
            // resume takes it back.
            result = this.backgroundWatchId;
        }
        return result;
    }

    /**
     * A non-zero watchId replaces any watch already stored under that ID.
     */
    public final int watchPosition(int watchId, String successCallback, String errorCallback, boolean highAccuracy,
            long timeout, long maximumAge, long interval)
    {
        // Create position watcher object to hold successCallback and errorCallback.
        PositionWatch p = new PositionWatch(this, successCallback, errorCallback, timeout);

        // Generate an ID if one is not supplied.
        if (watchId == 0)
        {
            // Zero means "generate", and the new watch's identity hash becomes its ID.
            watchId = p.hashCode();
        }

        // Add this PositionWatch to the repeating watches, indexed by ID, to receive updates.
        this.watchRequests.put(new Integer(watchId), p);

        // Start update services.
        this.startUpdatesWithInterval(highAccuracy, maximumAge, interval);
        
        // Return ID to the client for later clearWatch().
        return watchId;
    }
}
