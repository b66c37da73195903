/*
 * Base for the Robolectric tests. Each test starts a fresh GrappleActivity through its whole
 * setup, keeps its controller for later lifecycle steps, and takes the web view from WebShell's
 * static field. Bridges are fetched by the names that page scripts use. Every read of the loaded
 * URL first runs the main looper's pending work.
 */
package app.grapple;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.eldelin.android.shell.CMBpremierinn.GrappleActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the real activity and reaches its bridges the way page scripts do. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShellTestBase {
    protected ActivityController<GrappleActivity> controller;
    protected GrappleActivity activity;
    protected WebView webView;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(GrappleActivity.class).setup();
        activity = controller.get();
        // The web view is read from the static field, so it must be taken after setup, and again
        // after any new activity is built.
        webView = WebShell.webView;
    }

    @SuppressWarnings("unchecked")
    protected <T> T bridge(String name) {
        // The cast is unchecked, so asking for the wrong type fails where the caller assigns the
        // result.
        return (T) shadowOf(webView).getJavascriptInterface(name);
    }

    protected int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    protected View view(String name) {
        return activity.findViewById(id(name));
    }

    /** The last URL the web view was given, once the main looper has run what was posted. */
    protected String lastUrl() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Runs what other threads posted to the main looper until a script for the callback comes. */
    protected String awaitScript(String callback) throws InterruptedException {
        // Tries up to 200 times, 50 ms apart, about ten seconds in all. If the script never comes,
        // the last URL is returned so that the caller's assertion shows what was loaded.
        for (int i = 0; i < 200; i++) {
            String url = lastUrl();
            if (url.contains("(" + callback + ")")) {
                return url;
            }
            Thread.sleep(50);
        }
        return lastUrl();
    }
}
