package com.eldelin.android.featurepack;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;

/**
 * Background service that subscribes to location updates using the extras of its start intent and
 * posts each fix to a configured server, one new thread per fix.
 */
public class GeolocationService extends Service {

    
    private static final String KEY_INTERVAL = "interval";
    private static final String KEY_HIGH_ACCURACY = "highAccuracy";
    
    private static final String KEY_SERVER_URL = "serverUrl";
    private static final String KEY_DISTANCE_FILTER = "distanceFilter";

    private static final String KEY_LON_FIELD = "lonFieldName";
    private static final String KEY_LAT_FIELD = "latFieldName";
    private static final String KEY_ALT_FIELD = "altFieldName";
    private static final String KEY_ACC_FIELD = "accFieldName";
    private static final String KEY_HEADING_FIELD = "headingFieldName";
    private static final String KEY_SPEED_FIELD = "speedFieldName";
    private static final String KEY_TIME_FIELD = "timeFieldName";
    private static final String KEY_CUSTOM_FIELDS = "customFields";

    LocationManager locationManager;
    LocationListener passiveListener;
    LocationListener refiningListener;

    ServerOptions serverOptions;

    /**
     * usingFallback turns true once the fine-accuracy request is made and only onCreate resets it.
     * listening is true while refiningListener is subscribed.
     */
    boolean usingFallback;
    boolean listening;
    String activeProvider;
    float minDistance;
    
    /**
     * Builds the same two listeners that onStartCommand creates inline.
     */
    private void createListeners(long interval) {
        passiveListener = new PassiveLocationListener(this);
        refiningListener = new RefiningLocationListener(this, interval);
    }

    /**
     * Low-power mode subscribes only when nothing is subscribed yet. High-accuracy mode subscribes
     * at most once per service instance, because usingFallback is never cleared here.
     */
    private void requestUpdates(long interval, boolean highAccuracyMode) {
        if ((! highAccuracyMode) && (! listening)) {
            Criteria criteria = new Criteria();
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
            String bestProvider = locationManager.getBestProvider(criteria, false);
            
            locationManager.requestLocationUpdates(bestProvider, interval, minDistance, refiningListener);
            listening = true;
        }

        if (highAccuracyMode && (! usingFallback)) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            activeProvider = locationManager.getBestProvider(criteria, false);

            locationManager.requestLocationUpdates(activeProvider, interval, minDistance, refiningListener);
            listening = true;
            usingFallback = true;
        }
    }
    
    /**
     * A null fix is ignored, so provider-disabled callbacks post nothing. The fix is copied before
     * it reaches the thread, so the thread posts a snapshot.
     */
    void postLocation(Location location) {
        if (location != null) {
            Location locationToPost = new Location(location);
            LocationPostThread postThread = new LocationPostThread(this, locationToPost);
            postThread.start();
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // This is a started service only, and binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        usingFallback = false;
        listening = false;
        // A minDistance of 0 means updates are not filtered by distance until a start intent
        // supplies a value.
        minDistance = 0.0f;
    }

    @Override
    public void onDestroy() {
        // Removes whichever listener is subscribed: the refining one while listening, otherwise
        // the passive one that replaced it after an accurate fix.
        if (listening) {
            locationManager.removeUpdates(refiningListener);
        } else if (usingFallback) {
            locationManager.removeUpdates(passiveListener);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart delivers a null intent.
        Bundle params = (intent != null) ? intent.getExtras() : null;
        
        // Without extras, as on a sticky restart, the existing subscriptions and serverOptions are
        // left as they are.
        if (params != null) {
            
            // Bundle getters return 0 or false for absent keys. So a missing interval asks for
            // updates as often as the provider allows.
            long interval = params.getLong(KEY_INTERVAL);
            boolean highAccuracyMode = params.getBoolean(KEY_HIGH_ACCURACY);
            minDistance = params.getFloat(KEY_DISTANCE_FILTER);

            // Absent string extras become null. Accuracy, heading, speed, time and custom fields
            // are then left out of the post.
            serverOptions = new ServerOptions(
                params.getString(KEY_SERVER_URL),
                params.getString(KEY_LON_FIELD),
                params.getString(KEY_LAT_FIELD),
                params.getString(KEY_ALT_FIELD),
                params.getString(KEY_ACC_FIELD),
                params.getString(KEY_HEADING_FIELD),
                params.getString(KEY_SPEED_FIELD),
                params.getString(KEY_TIME_FIELD),
                params.getString(KEY_CUSTOM_FIELDS)
            );

            // Fresh listeners are created on every start. The refining one keeps this interval for
            // its later switch to the passive listener.
            passiveListener = new PassiveLocationListener(this);
            refiningListener = new RefiningLocationListener(this, interval);

            // Medium accuracy at low power, skipped while refiningListener is already subscribed.
            // With enabledOnly false, getBestProvider may pick a provider that is currently
            // disabled.
            if ((! highAccuracyMode) && (! listening)) {
                Criteria criteria = new Criteria();
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
                String bestProvider = locationManager.getBestProvider(criteria, false);
    
                locationManager.requestLocationUpdates(bestProvider, interval, minDistance, refiningListener);
                listening = true;
            }
    
            if (highAccuracyMode && (! usingFallback)) {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                // Kept so RefiningLocationListener can resubscribe the passive listener to the
                // same provider.
                activeProvider = locationManager.getBestProvider(criteria, false);
    
                locationManager.requestLocationUpdates(activeProvider, interval, minDistance, refiningListener);
                listening = true;
                usingFallback = true;
            }
        }
        
        // START_STICKY asks the system to restart the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

    /**
     * Form field names for the location post; paramCount only sizes the post body list.
     */
    class ServerOptions {
        
        public String serverUrl;
        public String lonField;
        public String latField;
        public String altField;
        public String accField;
        public String headingField;
        public String speedField;
        public String timeField;
        private String customFieldsSpec;
        public HashMap customFields;
        public int paramCount;

        public ServerOptions(
            String serverUrl,
            String lonField,
            String latField,
            String altField,
            String accField,
            String headingField,
            String speedField,
            String timeField,
            String customFields
        ) {
            this.serverUrl = serverUrl;
            
            this.lonField = lonField;
            this.latField = latField;
            // Longitude and latitude are always posted, so the count starts at 2. altField is
            // stored but not counted.
            this.paramCount = 2;
    
            this.altField = altField;
            
            this.accField = accField;
            this.paramCount += ((accField != null)? 1 : 0);
            
            this.headingField = headingField;
            this.paramCount +=((headingField != null)? 1 : 0);
            
            this.speedField = speedField;
            this.paramCount += ((speedField != null)? 1 : 0);
            
            this.timeField = timeField;
            this.paramCount += ((timeField != null)? 1 : 0);

            // The format is "name:value|name:value". For example, "a:1|b:2" gives {a=1, b=2} and
            // adds 2 to paramCount. A pair without a colon throws ArrayIndexOutOfBoundsException.
            // In "a:1:2" the text after the second colon is dropped. A repeated name keeps the
            // last value but is still counted.
            this.customFieldsSpec = customFields;
            this.customFields = new HashMap();
            if (customFields != null) {
                // split takes a regex, so the pipe must be escaped.
                String[] customFieldsSplit = customFields.split("\\|");
                for (int i = 0; i < customFieldsSplit.length; ++i) {
                    String[] fieldNameValuePair = customFieldsSplit[i].split(":");
                    this.customFields.put(fieldNameValuePair[0], fieldNameValuePair[1]);
                    ++(this.paramCount);
                }
            }
        }
        
    }
    
}
