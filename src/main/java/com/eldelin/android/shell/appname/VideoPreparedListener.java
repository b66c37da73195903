package com.eldelin.android.shell.appname;

import android.media.MediaPlayer;

final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    private BreezeApp activity;
    VideoPreparedListener(BreezeApp activity) { this.activity = activity; }
    public final void onPrepared(MediaPlayer mp) {
        activity.videoPrepared = true;
        // If the size is already known, playback starts here; otherwise VideoSizeListener starts
        // it.
        if (activity.videoPrepared && activity.videoSized) {
            activity.mediaPlayer.start();
        }
    }
}
