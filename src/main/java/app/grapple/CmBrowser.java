/*
 * Drives a single embedded WebView placed inside the mainView layout and tagged with the package
 * name, which is how every method finds it again. launchWebView records portrait and landscape
 * geometry and posts a WatchStarter to the UI thread, while showWebView either reveals the
 * existing view or builds, configures and adds a new one; closeWebView hides it or tears it down.
 * configChange reapplies the stored geometry when the orientation changes. Back and forward
 * navigation report the old and new URLs as JSON to a named script callback, and the cookie
 * helpers work through the shared CookieManager.
 */
package app.grapple;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

import app.resources.ResourceLookup;

public final class CmBrowser implements PluginLifecycle, JsInterfaceHost {
   
   /**
    * Returned by getJSInterfaceName.
    */
   private static final String INTERFACE_NAME = "cjs_CMBrowser";
   
   private static final int STATE_IDLE = 0;
   private static final int STATE_LOADING = 1;
   private static final int STATE_LOADED = 2;
   private static final int STATE_ERROR = 3;
   
   public Activity activity;
   
   MenuManager menuManager;
   
   ResourceLookup resourceHelper;
   
   /**
    * Left, top, width and height in that order, filled by launchWebView; configChange reads
    * indices 0 to 3, so it needs launchWebView to have run first.
    */
   private int[] portraitMargins;
   
   private int[] landscapeMargins;
   
   /**
    * Set by launchWebView, by showWebView when it creates a view, and by goBack or goForward when
    * they actually move.
    */
   String currentUrl;
   
   /**
    * Snapshot from copyBackForwardList, retaken each time it is used, so it can lag behind the
    * view between calls.
    */
   private WebBackForwardList history;

     public CmBrowser(Activity activity, MenuManager menuManager) {
        super();
        
        this.activity = activity;
        resourceHelper = new ResourceLookup(activity);
        this.menuManager = menuManager;
        
        portraitMargins = new int[0];
        landscapeMargins = new int[0];
     }
     
     /**
      * Looks up the view by its tag, the package name, inside mainView; returns null when none has
      * been added, and every caller checks for that before use.
      */
     final WebView getWebView() {
      RelativeLayout relativeLayout = (RelativeLayout) activity.findViewById(resourceHelper.resolveId("id", "mainView"));
      WebView webView = (WebView) relativeLayout.findViewWithTag(activity.getPackageName());
      return webView;
     }
     
     private static String getCookie(String siteName) {
        CookieManager cookieManager = CookieManager.getInstance();
        return cookieManager.getCookie(siteName);
     }
     
     /**
      * Builds {"lasturl":..., "currenturl":...}; JSONObject.put with a null value removes the key,
      * so a null URL leaves its key out, and the empty catch only covers put's checked exception.
      */
     private static String buildNavigationJson(String previousUrl, String currentPageUrl) {
        JSONObject json = new JSONObject();
        try {
        json.put("lasturl", previousUrl);
        json.put("currenturl", currentPageUrl);
        } catch (JSONException e) {}
        
        return json.toString();
     }
     
     /**
      * Reuses an existing view by making it visible and ignores every other argument; otherwise
      * builds a JavaScript-enabled, no-cache view, starts cookie syncing, attaches a
      * BrowserWebViewClient carrying the filter, query, callback, centering flag, offsets and
      * progress bar, and adds it to mainView at the given position and size.
      */
     void showWebView(String url, String urlFilter, String appendQuery, int left, int top, int width, int height, boolean centerOnLoad, String callbackName) {
        WebView webView = getWebView();
        if (webView != null) {
           webView.setVisibility(View.VISIBLE);
        } else {
           currentUrl = url;
           WebView currentWebView = new WebView(activity);
           currentWebView.requestFocusFromTouch();
           WebSettings webSettings = currentWebView.getSettings();
           webSettings.setJavaScriptEnabled(true);
           webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
           // createInstance must come first because CookieSyncManager.getInstance throws if no
           // instance exists yet.
           CookieSyncManager.createInstance(activity);
           CookieSyncManager.getInstance().startSync();
           
           currentWebView.setWebChromeClient(new WebChromeClient());
           
           ProgressBar progressBar = (ProgressBar) activity.findViewById(resourceHelper.resolveId("id", "progressBar"));
           
           currentWebView.setWebViewClient(new BrowserWebViewClient(this, urlFilter, appendQuery, callbackName, centerOnLoad, left, top, progressBar));

           currentWebView.setVisibility(View.VISIBLE);
                    
           RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
           layoutParams.leftMargin = left;
           layoutParams.topMargin = top;
           
           RelativeLayout relativeLayout = (RelativeLayout) activity.findViewById(resourceHelper.resolveId("id", "mainView"));
           
           currentWebView.loadUrl(url);
           relativeLayout.addView(currentWebView, layoutParams);
           // This tag is what getWebView searches for; without it a second call would build
           // another view instead of reusing this one.
           currentWebView.setTag(activity.getPackageName());
           
           currentWebView.setVerticalScrollBarEnabled(false);
           currentWebView.setHorizontalScrollBarEnabled(false);
        }
     }
     
     /**
      * With hide true the view stays attached, is hidden with its cache cleared, and cookies are
      * synced; with false all cookies are removed, syncing stops and the view is removed and
      * destroyed, so the next showWebView builds a fresh one.
      */
     void closeWebView(boolean hide) {
        WebView webView = getWebView();
        if (webView != null) {
           webView.setVisibility(View.GONE);
           webView.clearCache(true);
           webView.clearFocus();
           
           if (!hide) {
              CookieManager cookieManager = CookieManager.getInstance();
              cookieManager.removeAllCookie();
              CookieSyncManager.getInstance().stopSync();
              RelativeLayout relativeLayout = (RelativeLayout) activity.findViewById(resourceHelper.resolveId("id", "mainView"));
              relativeLayout.removeView(webView);
              webView.destroy();
           } else {
              CookieSyncManager.getInstance().sync();
           }
        }
     }
     
     /**
      * Does nothing for a null or empty callback name; otherwise hands the name and JSON to
      * WebShell.runScript.
      */
     static void fireCallback(String callback, String json) {
        if (callback != null && callback.length() > 0) {
           WebShell.runScript(callback, json);
        }
     }
     
     /**
      * False when no view exists.
      */
     public final boolean canGoBack() {
        boolean haveHist = false;
        
        WebView webView = getWebView();
        if (webView != null) {
           haveHist = webView.canGoBack();
        }
        
        return haveHist;
     }
     
     /**
      * False when no view exists.
      */
     public final boolean canGoForward() {
        boolean haveHist = false;
        
        WebView webView = getWebView();
        if (webView != null) {
           haveHist = webView.canGoForward();
        }
        
        return haveHist;
     }
     
     /**
      * No action on close; in the code here the view is only removed and destroyed by
      * closeWebView(false).
      */
     @Override
     public final void close() {

     }

     /**
      * Removes the view and re-adds it with layout params from the current orientation's array:
      * portrait uses portraitMargins, any other orientation uses landscapeMargins.
      */
     @Override
     public final void configChange() {
        WebView webView = getWebView();
        int orientation = activity.getResources().getConfiguration().orientation;
        if (webView != null) {
           int[] margins = orientation == Configuration.ORIENTATION_PORTRAIT ? portraitMargins : landscapeMargins;
           RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margins[2], margins[3]);
           layoutParams.leftMargin = margins[0];
           layoutParams.topMargin = margins[1];
           RelativeLayout relativeLayout = (RelativeLayout) activity.findViewById(resourceHelper.resolveId("id", "mainView"));
           relativeLayout.removeView(webView);
           relativeLayout.addView(webView, layoutParams);
        }
     }
     
     /**
      * Returns 0 when no view exists, which is also the index of the first history entry, so
      * callers cannot tell the two apart.
      */
     public final int getCurrentHistoryIndex() {
        int index = 0;
        
        WebView webView = getWebView();
        if (webView != null) {
           history = webView.copyBackForwardList();
           index = history.getCurrentIndex();
        }
        
        return index;
     }

     @Override
     public final String getJSInterfaceName() {
        return INTERFACE_NAME;
     }
     
     /**
      * The target URL is read from the history entry before the current one, before navigating.
      * With entries a, b, c at index 2, the callback gets lasturl c and currenturl b; with no back
      * history both fields are the current page and currentUrl is left unchanged.
      */
     public final void goBack(String callback) {
        WebView webView = getWebView();
        if (webView != null) {
           String currentPageUrl = null;
           String lastUrl = webView.getUrl();
           if (webView.canGoBack()) {
              history = webView.copyBackForwardList();
              int index = history.getCurrentIndex() - 1;
              currentPageUrl = history.getItemAtIndex(index).getUrl();
              webView.goBack();
              currentUrl = currentPageUrl;
           } else {
              currentPageUrl = webView.getUrl();
           }
           fireCallback(callback, buildNavigationJson(lastUrl, currentPageUrl));
        }
     }
     
     /**
      * Mirrors goBack with the entry after the current one: at index 0 of a, b, the callback gets
      * lasturl a and currenturl b.
      */
     public final void goForward(String callback) {
        WebView webView = getWebView();
        if (webView != null) {
           String currentPageUrl = null;
           String lastUrl = webView.getUrl();
           if (webView.canGoForward()) {
              history = webView.copyBackForwardList();
              int index = history.getCurrentIndex() + 1;
              currentPageUrl = history.getItemAtIndex(index).getUrl();
              webView.goForward();
              currentUrl = currentPageUrl;
           } else {
              currentPageUrl = webView.getUrl();
           }
           fireCallback(callback, buildNavigationJson(lastUrl, currentPageUrl));
        }
     }
     
     /**
      * Posts a WebViewReloadTask carrying the flag to the UI thread through menuManager.controls
      * instead of touching the view on the calling thread.
      */
     public final void hideWebView(boolean hide) {
        JsControlManager controls = menuManager.controls;
        WebViewReloadTask webViewTask = new WebViewReloadTask(this, hide);
        controls.runOnUIThread(webViewTask);
     }

     /**
      * Opens the URI with an ACTION_VIEW intent, attaches the cookie stored for it in a header
      * bundle extra, and silently ignores the case where no activity can handle it.
      */
     public final void launchUri(String uriStr) {
        Uri uri = Uri.parse(uriStr);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        String type = null;
        // Matches anywhere in the string, and .mp3 is tested first, so a path such as song.mp3?a=1
        // is typed audio/mp3, and one containing both extensions also gets the audio type.
        if (uriStr.contains(".mp3")) {
           type = "audio/mp3";
        } else if (uriStr.contains(".3gp")) {
           type = "video/3gp";
        }
        if (type != null) {
           intent.setDataAndType(uri, type);
        }

        try {
           Bundle headers = new Bundle();
           headers.putString("cookie", CookieManager.getInstance().getCookie(uriStr));
           intent.putExtra("com.android.browser.headers", headers);
           activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {

        }
     }
     
     /**
      * Stores both geometries as {left, top, width, height} for later use by configChange, picks
      * the array for the current orientation, and leaves the rest to a WatchStarter run on the UI
      * thread.
      */
     public final void launchWebView(String url, String urlFilter, String appendQuery, int portraitLeft, int portraitTop, int portraitWidth, int portraitHeight, int landscapeLeft, int landscapeTop, int landscapeWidth, int landscapeHeight, boolean centerOnLoad, String callbackName) {
       int orientation = activity.getResources().getConfiguration().orientation;
       currentUrl = url;
       portraitMargins = new int[] {portraitLeft, portraitTop, portraitWidth, portraitHeight};
       landscapeMargins = new int[] {landscapeLeft, landscapeTop, landscapeWidth, landscapeHeight};
       int[] margins = orientation == Configuration.ORIENTATION_PORTRAIT ? portraitMargins : landscapeMargins;
       JsControlManager controls = menuManager.controls;
       WatchStarter watchStarter = new WatchStarter(this, url, urlFilter, appendQuery, margins, centerOnLoad, callbackName);
       controls.runOnUIThread(watchStarter);
     }

     @Override
     public final void pause() {

     }
     
     /**
      * Like stop, does nothing when no view exists.
      */
     public final void refresh() {
        WebView webView = getWebView();
        if (webView != null) {
           webView.reload();
        }
     }

     @Override
     public final void resume() {

     }
     
     /**
      * Stores "name=value; expires=date" for the domain, so name a, value 1 and date D give "a=1;
      * expires=D". Cookie acceptance is switched on first if it was off, and the store is synced
      * at once. If a view exists, the same name and value are also saved as HTTP auth credentials
      * for the domain with an empty realm.
      */
     public final void setCookie(String name, String value, String domain, String expireDate) {
        String varCookie = name + "=" + value + "; expires=" + expireDate;
        // Needed before the CookieSyncManager.getInstance call below, which throws if no instance
        // has been created.
        CookieSyncManager.createInstance(activity);
        CookieManager cookieManager = CookieManager.getInstance();
        if (!cookieManager.acceptCookie()) {
           cookieManager.setAcceptCookie(true);
        }
        cookieManager.setCookie(domain, varCookie);
        CookieSyncManager.getInstance().sync();
        WebView webView = getWebView();
        if (webView != null) {
           webView.setHttpAuthUsernamePassword(domain, "", name, value);
        }
     }
     
     public final void stop() {
        WebView webView = getWebView();
        if (webView != null) {
           webView.stopLoading();
        }
     }
}
