package app.grapple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;

/** Start and screens: launch, splash, links, back key, menu, lifecycle, URL launch, analytics. */
public class StartTest extends ShellTestBase {

    private View view(String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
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
}
