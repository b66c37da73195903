package com.eldelin.android.shell.appname;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Fades the splash and hides the video once a page loads, and hands selected URLs to other apps.
 */
final class WebPageClient extends WebViewClient {

    private BreezeApp activity;

    WebPageClient (BreezeApp activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onLoadResource(WebView view, String url) {
        // For this one URL, when the load follows a hit on the page (a hit-test type above
        // UNKNOWN_TYPE), it opens in an external browser and the web view stops loading.
        if (url.contains("https://online.bank.example/personal/logon/login.jsp?testenv=&mobile=false")) {
           int type = view.getHitTestResult().getType();
           if (type > WebView.HitTestResult.UNKNOWN_TYPE) {
               Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
               view.getContext().startActivity(browserIntent);
               view.stopLoading();
           }
        }        
    }
    
    @Override
    public final void onPageFinished(WebView view, String url) {
        // Runs for every finished page, not only the first.
        super.onPageFinished(view, url);
        // fade out the splash screen,
        activity.splashView.startAnimation(activity.splashAnimation);
        // and if the video has finished playing,
        if ((activity.videoView.getVisibility() == View.VISIBLE) && activity.videoCompleted) {
            // hide the video now.
            activity.releasePlayer();
            activity.videoView.setVisibility(View.GONE);
        } else {
            // Otherwise, mark the page as finished, so that we know to hide the video, when it ends.
            activity.pageFinished = true;
        }
    }
    
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true keeps the web view from loading the URL. A missing handler app is
        // ignored, but the URL still counts as handled.
        boolean processed = false;
        Intent intent;
        // && binds tighter than ||, so this reads as either the terms prefix together with the
        // suffix, or the maps query.
        if (url.startsWith("http://www.google.com/intl/") && url.endsWith("help/terms_maps.html")
                || url.contains("http://maps.google.com/maps?")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
            } finally {
                processed = true;
            }
        } else if (url.startsWith("tel:")) {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
            } finally {
                processed = true;
            }
        }
        return processed;
    }
}
