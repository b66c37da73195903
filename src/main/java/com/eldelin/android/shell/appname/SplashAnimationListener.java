package com.eldelin.android.shell.appname;

import android.view.View;
import android.view.animation.Animation;

final class SplashAnimationListener implements Animation.AnimationListener {
    private BreezeApp activity;
    SplashAnimationListener(BreezeApp activity) { this.activity = activity; }
    /**
     * Runs when the fade started in WebPageClient.onPageFinished ends.
     */
    public final void onAnimationEnd(Animation animation) { activity.splashView.setVisibility(View.GONE); }
    public final void onAnimationRepeat(Animation animation) {}
    public final void onAnimationStart(Animation animation) {}
}
