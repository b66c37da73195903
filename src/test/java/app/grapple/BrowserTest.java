/*
 * Drives the second web view through its bridge: opening it in a rectangle of the main view, its
 * WebViewClient's link handling, history callbacks, hiding versus closing, and the cookie and
 * external-launch helpers. Link and history callbacks arrive as javascript: loads in the main web
 * view, read with lastUrl, while the browser's own loads are read from its shadow.
 */
package app.grapple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import org.junit.Test;

/** cjs_CMBrowser, the embedded second web view. */
public class BrowserTest extends ShellTestBase {

    private static final String START = "http://127.0.0.1/start";

    private CmBrowser browser;

    /**
     * After the query suffix come left 5, top 6, width 100 and height 200, the values the layout
     * assertions check; onNav receives link callbacks.
     */
    private WebView openBrowser() {
        browser = bridge("cjs_CMBrowser");
        browser.launchWebView(START, "127.0.0.1", "?token=abc", 5, 6, 100, 200, 10, 20, 300, 150, true, "onNav");
        return browser.getWebView();
    }

    @Test
    public void embeddedBrowserOpensInItsRectangleAndReportsLinks() {
        WebView inner = openBrowser();
        assertTrue(inner.getParent() == view("mainView"));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inner.getLayoutParams();
        assertEquals(5, params.leftMargin);
        assertEquals(6, params.topMargin);
        assertEquals(100, params.width);
        assertEquals(200, params.height);
        assertEquals(START, shadowOf(inner).getLastLoadedUrl());

        WebViewClient client = shadowOf(inner).getWebViewClient();
        View spinner = view("progressBar");
        // While loading, the spinner's padding centres it on the browser: left margin plus half
        // the width, top margin plus half the height.
        client.onPageStarted(inner, START, null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals("at the browser's left", 5 + inner.getWidth() / 2, spinner.getPaddingLeft());
        assertEquals(6 + inner.getHeight() / 2, spinner.getPaddingTop());
        client.onPageFinished(inner, START);
        assertEquals(View.GONE, spinner.getVisibility());

        // A link on the given host is handled here: the suffix joins with & because the link
        // already has a query, and onNav gets the previous and new URL.
        assertTrue(client.shouldOverrideUrlLoading(inner, "http://127.0.0.1/page?x=1"));
        assertEquals("http://127.0.0.1/page?x=1&token=abc", shadowOf(inner).getLastLoadedUrl());
        assertEquals("javascript: (function(){ (onNav)({lasturl:\"" + START
                + "\", currenturl:\"http://127.0.0.1/page?x=1&token=abc\"}); })();", lastUrl());
        // Links to other hosts load unchanged, without the suffix.
        client.shouldOverrideUrlLoading(inner, "http://example.org/other");
        assertEquals("http://example.org/other", shadowOf(inner).getLastLoadedUrl());

        // tel: links open the dialer instead of loading.
        client.shouldOverrideUrlLoading(inner, "tel:5551234");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
    }

    @Test
    public void browserHistoryNavigation() {
        WebView inner = openBrowser();
        WebViewClient client = shadowOf(inner).getWebViewClient();
        // The shadow history holds only entries the test pushes, so each link is pushed after
        // loading; three entries put the index at 2.
        shadowOf(inner).pushEntryToHistory(START);
        for (String link : new String[] {"http://example.org/one", "http://example.org/two"}) {
            client.shouldOverrideUrlLoading(inner, link);
            shadowOf(inner).pushEntryToHistory(link);
        }
        assertTrue(browser.canGoBack());
        assertFalse(browser.canGoForward());
        assertEquals(2, browser.getCurrentHistoryIndex());

        // History callbacks use JSON with quoted keys and escaped slashes, unlike the link
        // callback's plain literal.
        browser.goBack("onBack");
        assertEquals("javascript: (function(){ (onBack)({\"lasturl\":\"http:\\/\\/example.org\\/two\","
                + "\"currenturl\":\"http:\\/\\/example.org\\/one\"}); })();", lastUrl());
        assertEquals(1, browser.getCurrentHistoryIndex());
        assertTrue(browser.canGoForward());
        browser.goForward("onForward");
        assertEquals("javascript: (function(){ (onForward)({\"lasturl\":\"http:\\/\\/example.org\\/one\","
                + "\"currenturl\":\"http:\\/\\/example.org\\/two\"}); })();", lastUrl());
        // The next link reports the page that forward or back moved to as lasturl.
        client.shouldOverrideUrlLoading(inner, "http://example.org/five");
        assertTrue(lastUrl(), lastUrl().contains("{lasturl:\"http://example.org/two\", currenturl:\"http://example.org/five\"}"));
        // Without a callback, going back still updates the last URL that the next link reports.
        browser.goBack(null);
        client.shouldOverrideUrlLoading(inner, "http://example.org/six");
        assertTrue(lastUrl(), lastUrl().contains("{lasturl:\"http://example.org/one\", currenturl:\"http://example.org/six\"}"));

        // refresh reloads exactly once; stop is only called, with no effect checked.
        browser.refresh();
        assertEquals(1, shadowOf(inner).getReloadInvocations());
        browser.stop();
    }

    @Test
    public void hideKeepsTheBrowserAndCloseRemovesIt() {
        WebView inner = openBrowser();
        // Hiding only sets GONE and keeps the view attached; passing false closes it, detaching
        // and destroying the view and dropping the bridge's reference.
        browser.hideWebView(true);
        assertEquals(View.GONE, inner.getVisibility());
        assertTrue(inner.getParent() == view("mainView"));
        browser.hideWebView(false);
        assertNull(inner.getParent());
        assertNull(browser.getWebView());
        assertTrue(shadowOf(inner).wasDestroyCalled());
    }

    @Test
    public void setCookieStoresItForTheDomain() {
        browser = bridge("cjs_CMBrowser");
        // The expiry lies in the future, so CookieManager keeps the cookie for that URL.
        browser.setCookie("k", "v", "http://127.0.0.1/", "Wed, 01 Jan 2031 00:00:00 GMT");
        assertEquals("k=v", CookieManager.getInstance().getCookie("http://127.0.0.1/"));
    }

    @Test
    public void launchUriOpensItOutsideTypedWithItsCookies() {
        browser = bridge("cjs_CMBrowser");
        CookieManager.getInstance().setCookie("http://127.0.0.1/", "session=1");
        // The .mp3 ending types the intent audio/mp3, and the domain's cookies travel in the
        // browser headers extra.
        browser.launchUri("http://127.0.0.1/song.mp3");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("audio/mp3", intent.getType());
        Bundle headers = intent.getBundleExtra("com.android.browser.headers");
        assertEquals("session=1", headers.getString("cookie"));

        // With activity checking on, nothing handles the .3gp intent; launchUri starts nothing and
        // no exception escapes.
        shadowOf(activity.getApplication()).checkActivities(true);
        browser.launchUri("http://127.0.0.1/clip.3gp");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
