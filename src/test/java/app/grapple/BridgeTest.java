/*
 * Exercises the page-facing bridges on a running shell activity: each test fetches a bridge by its
 * script name, calls it as page code would, and checks the Android effect or the javascript: URL
 * loaded into the web view to run a callback. Background work such as downloads posts its
 * callbacks to the main looper, so tests drain it with awaitScript or awaitScripts, and a local
 * HTTP server serves the remote resources.
 */
package app.grapple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.eldelin.android.shell.CMBpremierinn.GrappleActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** cjs_CMApplication and the stores, called as page scripts call them. */
public class BridgeTest extends ShellTestBase {

    /**
     * Builds the exact URL a callback load produces, e.g. call("onAlert", "0") gives javascript:
     * (function(){ (onAlert)(0); })(); so arg must already be script syntax, with strings quoted.
     */
    private String call(String callback, String arg) {
        return "javascript: (function(){ (" + callback + ")(" + arg + "); })();";
    }

    /** Runs what other threads posted to the main looper a task at a time, and collects each new URL loaded. */
    private List<String> awaitScripts(int count) throws InterruptedException {
        List<String> urls = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String last = shadowOf(webView).getLastLoadedUrl();
        for (int i = 0; i < 200 && urls.size() < count; i++) {
            // Running one task at a time exposes each intermediate load, which a later load would
            // otherwise overwrite as the last loaded URL.
            while (!looper.isIdle()) {
                looper.runOneTask();
                String url = shadowOf(webView).getLastLoadedUrl();
                // A URL equal to the previous one is not counted, so two identical callbacks in a
                // row appear once.
                if (!url.equals(last)) {
                    urls.add(url);
                    last = url;
                }
            }
            // Lets background threads post more work; 200 rounds of 50 ms cap the wait near 10 s,
            // after which fewer URLs come back.
            Thread.sleep(50);
        }
        return urls;
    }

    @Test
    public void alertReportsTheChosenButtonOfThree() {
        GrappleBridge app = bridge("cjs_CMApplication");
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int position = 0; position < 3; position++) {
            // A fresh dialog each pass; the labels are split on ;; and Yes and Later land on the
            // positive and neutral buttons.
            app.displayAlert("Title", "Text", "Yes;;No;;Later;;More", "onAlert");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
            assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
            // Positive, negative and neutral report positions 0, 1 and 2 as a bare number.
            dialog.getButton(buttons[position]).performClick();
            assertEquals(call("onAlert", "" + position), lastUrl());
        }
    }

    @Test
    public void datePickerShowsTheGivenDateAndReportsMillis() {
        GrappleBridge app = bridge("cjs_CMApplication");
        app.displayDatePicker("onDate", "2024-03-05");
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(2024, dialog.getDatePicker().getYear());
        // DatePicker months count from zero, so the string's month 03 shows as 2.
        assertEquals(2, dialog.getDatePicker().getMonth());
        assertEquals(5, dialog.getDatePicker().getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result is epoch milliseconds of local midnight for that day, built with the same
        // zero-based month.
        assertEquals(call("onDate", "" + new GregorianCalendar(2024, 2, 5).getTimeInMillis()), lastUrl());

        // An empty date opens on today, checked by year only so the assertion holds on any day.
        app.displayDatePicker("onToday", "");
        dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(new GregorianCalendar().get(GregorianCalendar.YEAR), dialog.getDatePicker().getYear());
    }

    @Test
    public void timePickerShowsTheGivenTimeAndReportsHourAndMinute() {
        GrappleBridge app = bridge("cjs_CMApplication");
        app.displayTimePicker("onTime", "13:45");
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(13, shadowOf(dialog).getHourOfDay());
        assertEquals(45, shadowOf(dialog).getMinute());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unlike the date, the time comes back as a quoted HH:mm string.
        assertEquals(call("onTime", "\"13:45\""), lastUrl());

        app.displayTimePicker("onNow", "");
        dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(new GregorianCalendar().get(GregorianCalendar.HOUR_OF_DAY), shadowOf(dialog).getHourOfDay());
    }

    @Test
    public void shakeOnTheWatchedAxisReachesTheCallback() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        GrappleBridge app = bridge("cjs_CMApplication");
        // Choosing an axis before any callback exists registers nothing with the sensor manager.
        app.setDetectShakeType("yaxis");
        assertTrue("nothing listens before setShakeListener", shadowOf(sensors).getListeners().isEmpty());

        app.setShakeListener("onShake");
        // With the callback now set, the axis choice leaves a registered listener.
        app.setDetectShakeType("yaxis");
        // A y reading of 2 is too small to count, so the page stays on index.html with no
        // callback.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 2f, 0f}).build());
        assertEquals("a light movement is no shake", "file:///android_asset/index.html", lastUrl());
        // A y reading of 16 counts as a shake and is reported as the quoted direction up.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 16f, 0f}).build());
        assertEquals(call("onShake", "\"up\""), lastUrl());

        app.setDetectShakeType("none");
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void deviceAndNetworkFactsComeFromTheSystem() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives 0 and no roaming; a missing mobile NetworkInfo makes isConnected
        // false rather than failing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        GrappleBridge app = bridge("cjs_CMApplication");
        assertEquals(0, app.connectedToNetwork());
        assertFalse(app.isDataRoaming());
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertFalse("a device without mobile data", app.isConnected("MOBILE"));

        // Wi-Fi connected and active with mobile disconnected: connectedToNetwork gives 1 and
        // isConnected checks each type by name.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        assertEquals(1, app.connectedToNetwork());
        assertTrue(app.isConnected("WIFI"));
        assertFalse(app.isConnected("MOBILE"));

        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The phone-state permission is granted because reading the device ID requires it.
        shadowOf(telephony).setIsNetworkRoaming(true);
        shadowOf(telephony).setDeviceId("356938035643809");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(app.isVoiceRoaming());
        assertEquals("356938035643809", app.getDeviceID());
        // Language and region are the default locale's display names, not codes.
        assertEquals(java.util.Locale.getDefault().getDisplayLanguage(), app.getLanguage());
        assertEquals(java.util.Locale.getDefault().getDisplayCountry(), app.getRegion());
        // Only sanity bounds are checked, since memory figures vary per run.
        assertTrue(app.get_freeMemory() > 0 && app.get_totalMemory() >= app.get_freeMemory());
        assertTrue(app.garbageCollect());
    }

    @Test
    public void appIdIsStableAcrossCallsAndRestarts() {
        GrappleBridge app = bridge("cjs_CMApplication");
        String id = app.getID();
        // The ID is 32 lowercase hex digits, and repeated calls return the same value.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, app.getID());

        // Rebuilding the activity creates a new web view, so the field is refreshed from WebShell
        // before fetching the bridge again.
        controller.pause().stop().destroy();
        Robolectric.buildActivity(GrappleActivity.class).setup();
        webView = WebShell.webView;
        GrappleBridge restarted = bridge("cjs_CMApplication");
        // A different bridge object still reports the same ID, so the ID outlives both bridge and
        // activity.
        assertNotEquals(app, restarted);
        assertEquals(id, restarted.getID());
    }

    @Test
    public void jadPropertiesRoundTrip() {
        GrappleBridge app = bridge("cjs_CMApplication");
        assertNull(app.getJadProp("CM-Publisher-ID"));
        app.setJadProp("CM-Publisher-ID", "pub");
        assertEquals("pub", app.getJadProp("CM-Publisher-ID"));
    }

    @Test
    public void resourceCacheDownloadsServesCachedReportsSizesClearsAndAborts() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Counts every request outside /missing; paths starting /slow answer after 500 ms, and
        // paths containing expired carry an Expires header already in the past.
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (exchange.getRequestURI().getPath().contains("expired")) {
                exchange.getResponseHeaders().add("Expires", "Thu, 01 Jan 1970 00:00:01 GMT");
            }
            byte[] body = "cached body".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        AtomicBoolean published = new AtomicBoolean();
        // The more specific /missing context takes those paths and answers 404 until published is
        // set, without touching hits.
        server.createContext("/missing", exchange -> {
            byte[] body = "now here".getBytes("UTF-8");
            exchange.sendResponseHeaders(published.get() ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file.txt";
            GrappleBridge app = bridge("cjs_CMApplication");
            // Setting Cache-Control turns caching on; without it URLs pass through unchanged, as
            // the next test shows.
            app.setJadProp("Cache-Control", "3600");

            // The first request downloads and reports a file: URL in place of the http one, with
            // the id repeated as title.
            app.getResourceURL(url, "r1", "onRes");
            String report = awaitScript("onRes");
            assertTrue(report, report.contains("'id':\"r1\", 'url':\"file:"));
            String fileUrl = report.substring(report.indexOf("file:"), report.indexOf("\", 'title'"));
            File file = new File(Uri.parse(fileUrl).getPath());
            assertEquals(11, file.length());
            assertEquals(1, hits.get());

            // A cached URL is answered synchronously, so lastUrl holds the reply at once and the
            // server sees no second request.
            app.getResourceURL(url, "r2", "onAgain");
            assertEquals(call("onAgain", "{'id':\"r2\", 'url':\"" + fileUrl + "\", 'title':\"r2\"}"), lastUrl());
            assertEquals("served from the cache", 1, hits.get());

            app.getResourceURL("res/icon.png", "r3", "onAsset");
            assertTrue(awaitScript("onAsset").contains("'url':\"file:"));

            // Sizes come from the cache: 11 for the cached file and -1 for a URL never cached.
            app.getResourceURLSize(url, "s1", "onSize");
            assertEquals(call("onSize", "{'id':\"s1\", 'url':\"" + fileUrl + "\", 'title':\"s1\", 'size':11}"), lastUrl());
            app.getResourceURLSize(url + "?unknown", "s2", "onNone");
            assertTrue(lastUrl().endsWith("'size':-1}); })();"));

            // Deletion finishes in the background, so the loop polls for up to about 2 s.
            app.clearResources(url);
            for (int i = 0; i < 100 && file.exists(); i++) {
                Thread.sleep(20);
            }
            assertFalse(file.exists());

            String missing = url.replace("/file", "/missing");
            // Two requests for one failing URL: after the retries both get their original http URL
            // back, requester first, then the one waiting.
            app.getResourceURL(missing, "m1", "onMissing");
            app.getResourceURL(missing, "m1b", "onMissing");
            assertEquals("after the retries, the requester and the one waiting", Arrays.asList(
                    call("onMissing", "{'id':\"m1\", 'url':\"" + missing + "\", 'title':\"m1\"}"),
                    call("onMissing", "{'id':\"m1b\", 'url':\"" + missing + "\", 'title':\"m1b\"}")), awaitScripts(2));
            // A failure is not remembered; once the server publishes the file, a new request
            // downloads it.
            published.set(true);
            app.getResourceURL(missing, "m2", "onPublished");
            assertTrue("a failed url is fetched afresh", awaitScript("onPublished").contains("'url':\"file:"));

            // The test waits for a third counted hit, then 800 ms, longer than the 500 ms delay,
            // and expects no callback after the abort.
            app.getResourceURL(url.replace("/file", "/slow"), "r4", "onAborted");
            app.abortCaching();
            for (int i = 0; i < 100 && hits.get() < 3; i++) {
                Thread.sleep(20);
            }
            Thread.sleep(800);
            assertFalse(lastUrl().contains("onAborted"));

            String expired = url.replace("/file", "/slow-expired");
            // The first request for a stale resource still gets the saved file.
            app.getResourceURL(expired, "e1", "onExpired");
            assertTrue(awaitScript("onExpired").contains("'url':\"file:"));
            // Later requests download again, that download is stale when saved, so both requesters
            // receive the http URL, in order.
            app.getResourceURL(expired, "e2", "onExpired");
            app.getResourceURL(expired, "e3", "onExpired");
            assertEquals("a download that is stale when saved", Arrays.asList(
                    call("onExpired", "{'id':\"e2\", 'url':\"" + expired + "\", 'title':\"e2\"}"),
                    call("onExpired", "{'id':\"e3\", 'url':\"" + expired + "\", 'title':\"e3\"}")), awaitScripts(2));
        } finally {
            // Stops at once so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void withoutCacheControlUrlsComeBackUnchangedAndResourcesAreInvalid() {
        GrappleBridge app = bridge("cjs_CMApplication");
        // Without Cache-Control the reply comes synchronously with the URL unchanged, so port 9 is
        // never contacted.
        app.getResourceURL("http://127.0.0.1:9/a.png", "r1", "onRes");
        assertEquals(call("onRes", "{'id':\"r1\", 'url':\"http://127.0.0.1:9/a.png\", 'title':\"r1\"}"), lastUrl());
        // With caching off, showResource reports Invalid Url.
        app.showResource("res/icon.png", "v1", "onShown", "image/png");
        assertEquals(call("onShown", "\"Invalid Url\""), lastUrl());
    }

    @Test
    public void showResourceOpensAViewerAndReportsItsReturn() {
        // Registers a viewer for image/png views so the resolver finds one.
        Intent probe = new Intent(Intent.ACTION_VIEW).setType("image/png");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(probe, viewer);
        GrappleBridge app = bridge("cjs_CMApplication");
        app.setJadProp("Cache-Control", "60");

        app.showResource("res/icon.png", "v1", "onShown", "image/png");
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        // The viewer starts for a result with request code 13, receiving a file: URI and the given
        // MIME type.
        assertEquals(13, forResult.requestCode);
        Intent started = forResult.intent;
        assertEquals("image/png", started.getType());
        assertEquals("file", started.getData().getScheme());
        // An OK result reports the original resource path, not the file URI.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals(call("onShown", "\"res/icon.png\""), lastUrl());

        // With the viewer removed nothing resolves, and the callback gets No viewer.
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(probe, "org.example.viewer");
        app.showResource("res/icon.png", "v2", "onNoViewer", "image/png");
        assertEquals(call("onNoViewer", "\"No viewer\""), lastUrl());
    }

    @Test
    public void dialOpensTheDialer() {
        GrappleBridge app = bridge("cjs_CMApplication");
        // The number goes into a tel: URI for ACTION_DIAL, which opens the dialer without placing
        // the call.
        app.dial("5551234");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
    }

    @Test
    public void webViewHousekeeping() throws Exception {
        GrappleBridge app = bridge("cjs_CMApplication");
        // An unparseable color leaves the background white.
        app.setBackgroundColor("nonsense");
        assertEquals(Color.WHITE, shadowOf(webView).getBackgroundColor());
        app.setBackgroundColor("#ff0000");
        assertEquals(Color.RED, shadowOf(webView).getBackgroundColor());

        // Dimensions are read from the asset image; a missing file gives zeros rather than an
        // error.
        assertEquals("{width:16, height:16}", app.getImageDimensions("res/icon.png"));
        assertEquals("{width:0, height:0}", app.getImageDimensions("missing.png"));

        // A file in the app cache directory shows that clearWebViewCache empties it besides
        // clearing the web view cache.
        File cached = new File(activity.getCacheDir(), "page.tmp");
        assertTrue(cached.createNewFile());
        app.clearWebViewCache();
        assertFalse(cached.exists());
        assertTrue(shadowOf(webView).wasClearCacheCalled());

        // With nothing hosted, the callback receives five arguments: null, 0 and three empty
        // strings.
        app.getHostedVersion("onVersion");
        assertEquals(call("onVersion", "null,0,'','',''"), awaitScript("onVersion"));
    }

    @Test
    public void globalStoreKeepsValuesAndEncodesBase64() {
        GlobalStore global = bridge("cjs_global");
        assertNull(global.get("k"));
        global.put("k", "v");
        assertEquals("v", global.get("k"));
        // The accented letter becomes two UTF-8 bytes before encoding.
        assertEquals("aMOpbGxv", global.base64Encode("h\u00e9llo"));
    }

    @Test
    public void localStoreKeepsValuesInThePublisherAppBucket() {
        GrappleBridge app = bridge("cjs_CMApplication");
        // Publisher and content IDs name the preferences file, pub.app here.
        app.setJadProp("CM-Publisher-ID", "pub");
        app.setJadProp("CM-Application-Content-ID", "app");
        LocalStore store = bridge("cjs_CMLocalStore");
        // With nothing stored, the name list is null, not empty.
        assertNull(store.get_names());

        store.setString("small", "1");
        // A value this long lands in the separate pub.appbig file, while short values stay in
        // pub.app, as the next assertions show.
        char[] big = new char[1280001];
        Arrays.fill(big, 'x');
        store.setString("big", new String(big));
        assertEquals("1", activity.getSharedPreferences("pub.app", Context.MODE_PRIVATE).getString("small", null));
        assertEquals(big.length, activity.getSharedPreferences("pub.appbig", Context.MODE_PRIVATE).getString("big", "").length());
        assertEquals(big.length, store.getString("big").length());
        assertTrue(store.exists("big") && store.exists("small"));
        // Names from both files come back joined by | in the order stored.
        assertEquals("small|big", store.get_names());

        store.remove("big");
        store.remove("small");
        assertFalse(store.exists("big") || store.exists("small"));
        assertNull(store.getString("small"));
        // StatFs reports 10 available blocks; the expected size multiplies them by a 4096-byte
        // block.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
        assertEquals(10L * 4096, store.get_availableSize());
    }

    @Test
    public void jsonParsesAndStringifies() throws Exception {
        JsonBridge json = bridge("cjs_json");
        JSONObject parsed = json.parse("{\"a\":1,\"b\":\"two\"}");
        assertEquals(1, parsed.getInt("a"));
        assertEquals("{\"a\":1}", json.stringify(new JSONObject().put("a", 1)));
        // Invalid input yields null instead of an exception.
        assertNull(json.parse("not json"));
    }
}
