package com.eldelin.android.shell.appname;

import android.media.MediaPlayer;

final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    
    private BreezeApp activity;
    
    VideoSizeListener(BreezeApp activity) {
        this.activity = activity;
    }
    
    public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // A 0x0 size means the size is not yet known, so it does not count as sized.
        if (width != 0 && height != 0){
            activity.videoSized = true;
            if (activity.videoPrepared && activity.videoSized) {
                activity.mediaPlayer.start();
            }
        }
    }
}
