/*
 * Runs GrappleActivity through create, start, resume and visible with a launcher intent, then lets
 * the main looper settle. It prints the loaded URL, whether the splash and web view are shown, and
 * the names of the registered bridges. It asserts nothing; the output is meant for a person to
 * read.
 */
package com.eldelin.android.shell.CMBpremierinn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Starts the app as Android's launcher does, with Robolectric as the host, and prints what it
 * shows. Run it with the start command in the README; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        GrappleActivity activity = Robolectric.buildActivity(GrappleActivity.class, intent)
                .create().start().resume().visible().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        WebView webView = activity.findViewById(R.id.webview);
        // The bridge names are read by reflection from the shadow's javascriptInterfaces field, so
        // this line depends on that field's name in the Robolectric shadow.
        Map<String, Object> bridges = ReflectionHelpers.getField(shadowOf(webView), "javascriptInterfaces");
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("splash view shown: " + activity.findViewById(R.id.splashView).isShown());
        System.out.println("web view shown: " + webView.isShown());
        System.out.println("bridges: " + bridges.keySet());
    }
}
