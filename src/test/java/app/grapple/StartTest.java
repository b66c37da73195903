package app.grapple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.eldelin.android.shell.CMBpremierinn.GrappleActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;

/** Start and screens: launch, splash, links, back key, menu, lifecycle, URL launch, analytics. */
public class StartTest extends ShellTestBase {

    /**
     * Each call takes one intent off the queue, so started activities must be read once each and
     * in order. Null means none was started.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchShowsSplashLoadsStartPageAndRegistersBridges() {
        assertEquals("file:///android_asset/index.html", lastUrl());
        assertEquals(View.VISIBLE, view("splashView").getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        for (String name : new String[] {"cjs_CMApplication", "cjs_controlManager", "cjs_global",
                "cjs_CMBrowser", "cjs_geolocation", "cjs_json", "cjs_CMLocalStore"}) {
            assertNotNull(name, bridge(name));
        }
    }

    @Test
    public void finishedPageFadesTheSplashAway() {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/index.html");
        // Advancing the looper's clock by two seconds runs whatever the splash fade scheduled
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, view("splashView").getVisibility());
        assertEquals(View.GONE, view("SurfaceView01").getVisibility());
        assertTrue(webView.isShown());
    }

    @Test
    public void pageLinksGoToTheDialerOutsideOrStayInTheWebView() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // True means the app handled the link itself, here by opening the dialer. False leaves the
        // load to the web view and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5551234"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        String maps = "http://maps.google.com/maps?q=London";
        String terms = "http://www.google.com/intl/en_uk/help/terms_maps.html";
        for (String url : new String[] {maps, terms}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent view = nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }

        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/page"));
        assertNull(nextStarted());

        String login = "https://online.bank.example/personal/logon/login.jsp?testenv=&mobile=false";
        // A login resource loaded with no anchor under the hit test starts no browser. Once the
        // hit test reports an anchor with that URL, the same load opens it outside the app.
        client.onLoadResource(webView, login);
        assertNull("no hit on the page, no browser", nextStarted());
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, login));
        client.onLoadResource(webView, login);
        assertEquals(login, nextStarted().getDataString());
    }

    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backKeyRunsThePageScriptOrFinishes() {
        JsControlManager controls = bridge("cjs_controlManager");
        // A back script runs wrapped in a function and the activity stays. After it is cleared
        // with null, back finishes the activity.
        controls.setBack("onBack()");
        pressBack();
        assertEquals("javascript: (function(){onBack()})();", lastUrl());
        assertFalse(activity.isFinishing());

        controls.setBack(null);
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuShowsPageItemsAndRunsThem() {
        JsControlManager controls = bridge("cjs_controlManager");
        // A third argument of 1 leaves the item enabled and 0 disables it. Only the item given an
        // icon path gets an icon.
        controls.menuAppend("mi0", "First", 1, null);
        controls.menuAppend("mi1", "Second", 0, "res/icon.png");
        Menu menu = new RoboMenu(activity);
        // The menu is built from the page's items on each prepare, so the changes below show only
        // after another call.
        activity.onPrepareOptionsMenu(menu);

        assertEquals(2, menu.size());
        assertEquals("First", menu.getItem(0).getTitle());
        assertTrue(menu.getItem(0).isEnabled());
        assertNull(menu.getItem(0).getIcon());
        assertEquals("Second", menu.getItem(1).getTitle());
        assertFalse(menu.getItem(1).isEnabled());
        assertNotNull(menu.getItem(1).getIcon());

        ((RoboMenuItem) menu.getItem(0)).click();
        // A click runs the page's menu handler with the item's index, not its id.
        assertEquals("javascript: (function(){ (window.menuHolder.execMenuItemWithIndex)(0); })();", lastUrl());

        controls.setControlText("mi1", "Renamed");
        activity.onPrepareOptionsMenu(menu);
        assertEquals("Renamed", menu.getItem(1).getTitle());

        controls.menuClear();
        activity.onPrepareOptionsMenu(menu);
        assertEquals(0, menu.size());
    }

    @Test
    public void lifecycleReachesTheStateListenerSilencesDialogsAndCleansUp() throws Exception {
        GrappleBridge app = bridge("cjs_CMApplication");
        app.setStateListener("onState");
        controller.pause();
        assertEquals("javascript: (function(){ (onState)(\"PAUSED\"); })();", lastUrl());
        // While the activity is paused, the alert is passed no result and no dialog appears.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "hidden", null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        controller.resume();
        assertEquals("javascript: (function(){ (onState)(\"STARTED\"); })();", lastUrl());

        CmBrowser browser = bridge("cjs_CMBrowser");
        // After the switch to landscape, the view takes the last four of these numbers, 10, 20,
        // 300 and 150, as its left margin, top margin, width and height.
        browser.launchWebView("http://127.0.0.1/", "", "", 0, 0, 100, 200, 10, 20, 300, 150, false, "");
        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        controller.configurationChange(landscape);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) browser.getWebView().getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(300, params.width);
        assertEquals(150, params.height);

        // A file put in the cache directory must be gone after destroy, along with the web view
        // and the static WebShell reference.
        File cached = new File(activity.getCacheDir(), "page.tmp");
        assertTrue(cached.createNewFile());
        controller.pause().stop().destroy();
        assertFalse(cached.exists());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(WebShell.webView);
    }

    @Test
    public void launchUrlReachesTheCallbackAtStartAndOnNewIntent() {
        // The default activity is destroyed first so that a new one can be built with a launch
        // intent.
        controller.pause().stop().destroy();
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("demo://host/a/b?x=1&y=2"));
        ActivityController<GrappleActivity> started = Robolectric.buildActivity(GrappleActivity.class, launch).create().start();
        webView = WebShell.webView;
        GrappleBridge app = bridge("cjs_CMApplication");
        // The callback is registered after start but before resume, which is when the launch URL
        // is delivered.
        app.setUrlLaunchCallback("onLaunch");
        started.resume().visible();
        // The path arrives as the text of a list of segments, [a, b], and the query as an object
        // of string values.
        assertEquals("javascript: (function(){ (onLaunch)({'host':\"host\",'path':\"[a, b]\",'query':{'x':\"1\",'y':\"2\"},"
                + "'url':\"demo://host/a/b?x=1&y=2\"}); })();", lastUrl());

        started.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("demo://other/c?k=v"))).resume();
        assertTrue(lastUrl().contains("'host':\"other\",'path':\"[c]\",'query':{'k':\"v\"}"));

        started.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("demo://bare/d"))).resume();
        assertTrue("no query", lastUrl().contains("'host':\"bare\",'path':\"[d]\",'query':{},"));
        // Keys with no equals sign and keys with an empty value both come through as empty
        // strings, in query order.
        started.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("demo://flags/e?on&k=v&blank="))).resume();
        assertTrue("pairs without a value", lastUrl().contains("'query':{'on':\"\",'k':\"v\",'blank':\"\"},"));
    }

    @Test
    public void analyticsReachTheStandInOnlyWithAKey() {
        GrappleBridge app = bridge("cjs_CMApplication");
        // With no API key set, the event and a full stop-and-restart cycle log nothing.
        app.flurryEvent("ignored");
        controller.pause().stop().restart().resume();
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").isEmpty());

        app.setJadProp("Flurry-API-Key", "KEY1");
        app.flurryEvent("plain");
        app.flurryEventParamAdd("k", "v");
        app.flurryEvent("withParams");
        // Stopping ends the session and restarting starts a new one with the key, after the logged
        // events.
        controller.pause().stop().restart();
        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            logged.append(item.msg).append('\n');
        }
        // The logging switch and key lines come before the events. The parameter added with
        // flurryEventParamAdd appears only on the event that follows it.
        assertEquals("logging false\nkey KEY1\nevent plain\nevent withParams {k=v}\nsession end\nsession start KEY1\n",
                logged.toString());
    }
}
