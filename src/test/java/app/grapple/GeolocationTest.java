/*
 * Exercises the cjs_geolocation bridge by feeding fixes through the shadow location manager and
 * reading the scripts it loads. The tests cover one-shot reads that end in a fix, a timeout or a
 * disabled provider, and watches with and without high accuracy. They also cover a background
 * watch that moves to GeolocationService while the activity is paused and posts its fixes to a
 * local HTTP server. Every fix built here has the same accuracy and time, so position builds the
 * expected script for any fix. Location permissions are granted before each test so that the
 * bridge can register listeners.
 */
package app.grapple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.eldelin.android.featurepack.GeolocationService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** cjs_geolocation, fed fixes through the location manager as the system feeds them. */
public class GeolocationTest extends ShellTestBase {

    private LocationManager locations;
    private GeolocationPlugin geo;

    @Before
    public void grantLocation() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        geo = bridge("cjs_geolocation");
    }

    /**
     * Builds a network-provider fix with accuracy 25 and time 1700000000000, matching the fixed
     * parts of position. Tests that need GPS switch the provider afterwards.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(25f);
        location.setTime(1700000000000L);
        return location;
    }

    /**
     * Altitude and speed are expected as 0.0 because fix never sets them. Latitude and longitude
     * use the double's string form, so 51.5 prints as 51.5 and -0.12 as -0.12.
     */
    private String position(String callback, Location fix) {
        return "javascript: (function(){ (" + callback + ")({coords:{latitude:" + fix.getLatitude() + ",longitude:"
                + fix.getLongitude() + ",altitude:0.0,accuracy:25.0,speed:0.0},timestamp:1700000000000}); })();";
    }

    @Test
    public void currentPositionReportsAFixATimeoutOrADisabledProvider() throws Exception {
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The fourth argument acts as the timeout. Here -1 waits for the fix, while 100 below ends
        // in the error callback.
        geo.getCurrentPosition("onPos", "onErr", false, -1, 0, 0);
        Location here = fix(51.5, -0.12);
        shadowOf(locations).simulateLocation(here);
        assertEquals(position("onPos", here), lastUrl());
        assertTrue("a served one-shot releases the providers", shadowOf(locations).getLocationUpdateListeners().isEmpty());

        geo.getCurrentPosition("onPos", "onLate", false, 100, 0, 0);
        // The timeout script arrives after the call returns, so the test polls with awaitScript
        // instead of reading lastUrl once. Code 3 is the web Geolocation API's TIMEOUT code.
        assertEquals("javascript: (function(){ (onLate)({code:3,message:\"Timeout occurred\"}); })();", awaitScript("onLate"));

        // With high accuracy requested, turning the network provider off ends the read with code
        // 2, the web API's POSITION_UNAVAILABLE code.
        geo.getCurrentPosition("onPos", "onOff", true, -1, 0, 0);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("javascript: (function(){ (onOff)({code:2,message:\"Position could not be determined.\"}); })();", lastUrl());
    }

    @Test
    public void watchReportsChangedFixesUntilCleared() {
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A successful watch returns a nonzero id. Below, a refused background watch returns 0.
        int id = geo.watchPosition(0, "onWatch", "onErr", false, -1, 0, 0);
        assertNotEquals(0, id);
        Location first = fix(51.5, -0.12);
        Location second = fix(48.85, 2.35);
        shadowOf(locations).simulateLocation(first);
        assertEquals(position("onWatch", first), lastUrl());
        shadowOf(locations).simulateLocation(second);
        assertEquals(position("onWatch", second), lastUrl());
        // Loading about:blank marks the URL, so a fix that is not reported leaves it in place.
        webView.loadUrl("about:blank");
        // This is a new Location object with the same coordinates as second, so the watch compares
        // values, not objects.
        shadowOf(locations).simulateLocation(fix(48.85, 2.35));
        assertEquals("the same fix again is not reported", "about:blank", lastUrl());

        geo.clearWatch(id);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void highAccuracyWatchHandsTheFineProviderToTheFineListener() {
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        int id = geo.watchPosition(0, "onFine", "onErr", true, -1, 0, 0);
        Location first = fix(51.5, -0.12);
        first.setProvider(LocationManager.GPS_PROVIDER);
        shadowOf(locations).simulateLocation(first);
        assertEquals(position("onFine", first), lastUrl());
        // After a GPS fix, the only registered listener is the bridge's fineListener.
        assertEquals(Arrays.asList(geo.fineListener), shadowOf(locations).getLocationUpdateListeners());

        Location second = fix(48.85, 2.35);
        second.setProvider(LocationManager.GPS_PROVIDER);
        shadowOf(locations).simulateLocation(second);
        assertEquals(position("onFine", second), lastUrl());
        geo.clearWatch(id);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void backgroundWatchHandsFixesToTheServiceWhilePaused() throws Exception {
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        List<String> posts = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port. The handler records each request body and
        // replies 204 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fix", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            String serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/fix";
            // The options are positional strings. Index 0 is the server URL, 2 and 3 name the
            // longitude and latitude fields, and 8 names the time field. The last entry adds fixed
            // pairs split on | and :. The empty entries add no field, as the expected post below
            // shows.
            String[] options = {serverUrl, "0", "lon", "lat", "", "", "", "", "when", "a:1|b:2"};
            int id = geo.startBackgroundWatchPosition("onBg", "onErr", false, -1, 0, 0, options);
            assertNotEquals(0, id);

            // Pausing hands the watch to the service. The started intent carries the server URL,
            // and the activity's own listeners are removed.
            controller.pause();
            Intent started = shadowOf(activity.getApplication()).getNextStartedService();
            assertEquals(GeolocationService.class.getName(), started.getComponent().getClassName());
            assertEquals(serverUrl, started.getStringExtra("serverUrl"));
            assertTrue("the foreground watch is handed over", shadowOf(locations).getLocationUpdateListeners().isEmpty());

            // The service is built and started by hand from the recorded intent, because
            // Robolectric records startService without running the service.
            ServiceController<GeolocationService> service = Robolectric.buildService(GeolocationService.class, started).create();
            service.startCommand(0, 1);
            LocationManager serviceLocations = (LocationManager) service.get().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(serviceLocations).simulateLocation(fix(51.5, -0.12));
            // The post is awaited by idling the main looper and sleeping, up to 100 rounds of 50
            // ms, about five seconds. If no post arrives, posts.get(0) fails.
            for (int i = 0; i < 100 && posts.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // The order of fields in the form body is not fixed, so the fields are compared as a
            // set. The time is sent as the raw millisecond value.
            Set<String> fields = new HashSet<>(Arrays.asList(posts.get(0).split("&")));
            assertEquals(new HashSet<>(Arrays.asList("lon=-0.12", "lat=51.5", "when=1700000000000", "a=1", "b=2")), fields);
            assertEquals(1, posts.size());

            // Resuming stops the service, and the page's watch takes fixes again under its own
            // callback.
            controller.resume();
            assertEquals(started.getComponent(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent());
            Location back = fix(48.85, 2.35);
            shadowOf(locations).simulateLocation(back);
            assertEquals(position("onBg", back), lastUrl());

            // Only one background watch may be active. A second request returns 0 and reports code
            // 0 to its own error callback.
            assertEquals(0, geo.startBackgroundWatchPosition("onBg", "onSecond", false, -1, 0, 0, options));
            assertEquals("javascript: (function(){ (onSecond)({code:0,message:\"Only one active background watch allowed\"}); })();",
                    lastUrl());

            geo.cancelBackgroundWatchLocation();
            assertEquals(started.getComponent(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent());
            service.destroy();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void serviceMovesToThePassiveListenerAfterAnAccurateHighAccuracyFix() {
        // Port 9 here is only a target URL. This test checks listeners and never waits for a post.
        String[] options = {"http://127.0.0.1:9/", "0", "lon", "lat", "", "", "", "", "", ""};
        geo.startBackgroundWatchPosition("onBg", "onErr", true, -1, 0, 0, options);
        controller.pause();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController<GeolocationService> service = Robolectric.buildService(GeolocationService.class, started).create();
        service.startCommand(0, 1);
        LocationManager serviceLocations = (LocationManager) service.get().getSystemService(Context.LOCATION_SERVICE);
        List<LocationListener> gps = shadowOf(serviceLocations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER);
        // With high accuracy, the service first listens on GPS with its refining listener,
        // identified here by simple class name.
        assertEquals("RefiningLocationListener", gps.get(0).getClass().getSimpleName());

        Location accurate = fix(51.5, -0.12);
        accurate.setProvider(LocationManager.GPS_PROVIDER);
        // One GPS fix carrying the 25 m accuracy from fix makes the passive listener the service's
        // only GPS listener. Destroying the service then removes every listener.
        shadowOf(serviceLocations).simulateLocation(accurate);
        shadowOf(Looper.getMainLooper()).idle();
        gps = shadowOf(serviceLocations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER);
        assertEquals(1, gps.size());
        assertEquals("PassiveLocationListener", gps.get(0).getClass().getSimpleName());
        service.destroy();
        assertTrue(shadowOf(serviceLocations).getLocationUpdateListeners().isEmpty());
    }
}
