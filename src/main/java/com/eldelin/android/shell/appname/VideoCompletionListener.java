package com.eldelin.android.shell.appname;

import android.media.MediaPlayer;
import android.view.View;

final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    private BreezeApp activity;
    VideoCompletionListener(BreezeApp activity) { this.activity = activity; }
    public final void onCompletion(MediaPlayer mp) {
        // mark the video as completed, and if the page has finished loading,
        activity.videoCompleted = true;
        // If the page is still loading, the video stays visible until onPageFinished sees
        // videoCompleted and hides it.
        if (activity.pageFinished) {
            // hide the video,
            activity.releasePlayer();
            activity.videoView.setVisibility(View.GONE);
        }
    }
}
