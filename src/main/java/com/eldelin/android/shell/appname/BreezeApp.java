package com.eldelin.android.shell.appname;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;

import app.resources.ResourceLookup;
import app.grapple.ActivityResultHandler;
import app.grapple.WebShell;

import java.io.IOException;
import java.util.HashMap;

/**
 * Activity hosting the shared WebShell web view. It shows a splash image, or an intro video from
 * assets, until the first page has loaded.
 */
public class BreezeApp extends Activity implements SurfaceHolder.Callback {
    ImageView splashView;
    Animation splashAnimation;
    SurfaceView videoView;
    MediaPlayer mediaPlayer;
    /**
     * Whichever of page load and video end happens second hides the video. Playback starts only
     * once videoPrepared and videoSized are both true.
     */
    boolean pageFinished;
    boolean videoCompleted;
    boolean videoPrepared;
    boolean videoSized;
    private SurfaceHolder surfaceHolder;
    private AssetFileDescriptor videoFile;

    private boolean firstStart;
    private boolean noVideo;

    private HashMap activityHandlers;

    private ResourceLookup resourceHelper;

    /**
     * Can be called repeatedly, because nulling the field turns later calls into no-ops.
     */
    final void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void resetFlags() {
        videoPrepared = false;
        videoSized = false;
    }

    private void startVideo() {
        mediaPlayer.start();
    }

    private void installWebClient() {
        WebShell.webView.setWebViewClient(new WebPageClient(this));
    }

    /**
     * Each request code maps to one handler, and a later registration for the same code replaces
     * the earlier one. It only works between the end of onCreate and onDestroy, while the map
     * exists.
     */
    public final void registerHandler(ActivityResultHandler handler) {
        int[] intentRequestCodes = handler.getIntentRequestCodes();
        if (intentRequestCodes != null) {
            for (int i : intentRequestCodes) {
                activityHandlers.put(new Integer(i), handler);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (activityHandlers != null) {
            // requestCode is autoboxed to Integer, matching the keys stored by registerHandler.
            if (activityHandlers.containsKey(requestCode)) {
                ((ActivityResultHandler) activityHandlers.get(requestCode)).process(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WebShell.onConfigChange();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        resourceHelper = new ResourceLookup(this);

        // requestFeature must come before setContentView, or the framework throws.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(resourceHelper.resolveId("layout", "main"));

        pageFinished = false;
        videoCompleted = false;

        // The web view is held statically by WebShell. It must be assigned before the client is
        // installed below.
        WebShell.webView = (WebView) findViewById(resourceHelper.resolveId("id", "webview"));
        videoView = (SurfaceView) findViewById(resourceHelper.resolveId("id", "SurfaceView01"));

        splashView = (ImageView) findViewById(resourceHelper.resolveId("id", "ImageView01"));
        splashAnimation = AnimationUtils.loadAnimation(this, resourceHelper.resolveId("anim", "animation"));
        splashAnimation.setAnimationListener(new SplashAnimationListener(this));

        firstStart = true;

        // The video is optional. A missing asset, or one stored compressed, makes openFd fail and
        // leads to the splash-only path.
        try {
            videoFile = getAssets().openFd("video.3gp");
        } catch (IOException e) {
            videoFile = null;
        }

        if (videoFile != null) {
    
            surfaceHolder = videoView.getHolder();
            // The player gets its data source and display in surfaceCreated, once the surface
            // exists.
            surfaceHolder.addCallback(this);
            // deprecated setting, kept for older platforms
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new VideoCompletionListener(this));
            mediaPlayer.setOnPreparedListener(new VideoPreparedListener(this));
            mediaPlayer.setOnVideoSizeChangedListener(new VideoSizeListener(this));

        } else {
            
            videoView.setVisibility(View.GONE);
            noVideo = true;
            
        }
        
        WebShell.webView.setWebViewClient(new WebPageClient(this));

        // Created last; onActivityResult checks it for null.
        activityHandlers = new HashMap();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        activityHandlers.clear();
        activityHandlers = null;
        WebShell.shutdown();
        releasePlayer();
        resetFlags();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) { return false; }
        // When WebShell consumes the key, the default handling, such as finishing on back, is
        // skipped.
        if (WebShell.onKeyBack(keyCode, event)) { return false; }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        WebShell.applyIntent(intent);
    }

    @Override
    protected void onPause() {
    super.onPause();

        WebShell.onPause();
        // The player is created only in onCreate, so after a pause the video does not play again
        // in this activity instance.
        releasePlayer();
        resetFlags();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        WebShell.prepareMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebShell.onResume();
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    protected void onStart() {

        super.onStart();

        if (firstStart) {

            if (noVideo) {
                // The splash background takes the image's top-left pixel colour so the area around
                // the image matches it. The drawable must be a bitmap for this cast.
                int id = resourceHelper.resolveId("drawable", "splash");
                BitmapDrawable drawable = (BitmapDrawable) this.getResources().getDrawable(id);
                Bitmap bitmap = drawable.getBitmap();
                int pixelColor = bitmap.getPixel(0, 0);
                splashView = (ImageView) findViewById(resourceHelper.resolveId("id", "splashView"));
                splashView.setBackgroundColor(pixelColor);
            }

            // run() is called directly, not start(), so WebShell.init executes on the UI thread
            // before onStart returns.
            new StartupThread(this).run();
            firstStart = false;

        } else {
            // Later starts report a new session; onStop reports its end.
            WebShell.reportSessionStart();
        }

    }

    @Override
    protected void onStop() {
        WebShell.reportSessionEnd();
        super.onStop();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setDataSource(videoFile.getFileDescriptor(), videoFile.getStartOffset(), videoFile.getLength());
                // The player holds its own copy of the descriptor once the data source is set.
                videoFile.close();
                mediaPlayer.setDisplay(holder);
                // Prepared synchronously. VideoPreparedListener then sets videoPrepared, and
                // playback waits for a non-zero size as well.
                mediaPlayer.prepare();
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

}
